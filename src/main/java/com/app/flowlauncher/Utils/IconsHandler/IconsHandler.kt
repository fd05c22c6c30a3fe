/*
 * Looks in the shared cache first and asks PackageManager only on a miss, storing the result so
 * later calls for that package skip PackageManager.
 */
package com.app.flowlauncher.Utils.IconsHandler

import android.content.Context
import android.graphics.drawable.Drawable
import com.app.flowlauncher.Flow

/** Gives apps' icons, keeping each in Flow's IconPackCache. */
class IconsHandler(private val context: Context) {

    /** Throws PackageManager.NameNotFoundException when the package isn't installed. */
    fun getIcon(packageName: String): Drawable {
        val cache = Flow.iconPackCache(context)
        return cache.get(packageName)
            ?: context.packageManager.getApplicationIcon(packageName).also { cache.put(packageName, it) }
    }
}
