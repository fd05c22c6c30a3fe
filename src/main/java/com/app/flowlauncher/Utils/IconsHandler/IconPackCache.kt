/*
 * Holds app icons by package name in a ConcurrentHashMap, so IconsHandler can fill it from any
 * thread; clearCache drops them along with Glide's memory-cached images.
 */
package com.app.flowlauncher.Utils.IconsHandler

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import java.util.concurrent.ConcurrentHashMap

/** The icons in memory, by package name. */
class IconPackCache {
    private val icons = ConcurrentHashMap<String, Drawable>()

    fun get(packageName: String): Drawable? = icons[packageName]

    fun put(packageName: String, icon: Drawable) {
        icons[packageName] = icon
    }

    /** Empties this cache and Glide's memory cache; call on the main thread. */
    fun clearCache(context: Context) {
        icons.clear()
        Glide.get(context).clearMemory()
    }
}
