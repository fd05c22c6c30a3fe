/*
 * Glide asks the factory for a loader, and the loader turns each CustomModel into load data keyed
 * by the model itself. The fetcher does the work: it takes the icon from the app's IconsHandler,
 * draws it into a bitmap and hands Glide the PNG bytes as a stream. Because the key is a data
 * class, equal package names share one cache entry in Glide.
 */
package com.app.flowlauncher.homeScreen.glideCaching

import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import com.app.flowlauncher.Flow
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

/** What Glide loads for the home screen: the icon of the app with this package name. */
data class CustomModel(val packageName: String)

/** Lets Glide load a CustomModel: the app's icon from Flow's IconsHandler, as a PNG stream. */
class CustomModelLoaderFactory(private val context: Context) : ModelLoaderFactory<CustomModel, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory) = object : ModelLoader<CustomModel, InputStream> {
        // Every CustomModel is accepted here; a package that is not installed only fails later, in
        // loadData.
        override fun handles(model: CustomModel) = true
        override fun buildLoadData(model: CustomModel, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(ObjectKey(model), IconFetcher(model))
    }

    override fun teardown() {}

    private inner class IconFetcher(private val model: CustomModel) : DataFetcher<InputStream> {
        /**
         * Any exception, such as the NameNotFoundException for a missing package, goes to
         * onLoadFailed, so the Glide request fails instead of the thread crashing.
         */
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                val png = ByteArrayOutputStream()
                Flow.getApplication(context).getIconsHandler().getIcon(model.packageName)
                    .toBitmap().compress(Bitmap.CompressFormat.PNG, 100, png)
                callback.onDataReady(ByteArrayInputStream(png.toByteArray()))
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }

        /**
         * There is nothing to release or interrupt, because the stream is in memory and the load
         * is one synchronous step.
         */
        override fun cleanup() {}
        override fun cancel() {}
        override fun getDataClass() = InputStream::class.java
        override fun getDataSource() = DataSource.LOCAL
    }
}
