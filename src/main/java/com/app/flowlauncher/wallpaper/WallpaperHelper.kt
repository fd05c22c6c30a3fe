/*
 * fetchWallpaperData downloads a JSON array of file names from the configured server, then each
 * named file into filesDir/wallpapers. Only after every download succeeds does it record the raw
 * list and the fetch time. retrieveImageFilesFromCache then publishes those recorded files that
 * exist on disk. The two check methods let a caller choose between fetching and reading from disk.
 */
package com.app.flowlauncher.wallpaper

import android.content.Context
import android.text.format.DateUtils
import com.app.flowlauncher.R
import com.google.gson.Gson
import java.io.File
import java.net.URL

/** The home screen's wallpapers, fetched into the app's files; names and fetch time in preferences. */
class WallpaperHelper(private val context: Context) {
    private val prefs = context.getSharedPreferences("wallpapers", Context.MODE_PRIVATE)
    private val directory = File(context.filesDir, "wallpapers")

    @Volatile
    var wallpaperFiles: List<File> = emptyList()
        private set

    /**
     * With no recorded list the default "[]" is parsed, so nothing recorded means no files.
     */
    private fun recordedFiles() = Gson().fromJson(prefs.getString("names", "[]"), Array<String>::class.java)
        .map { File(directory, it) }

    /**
     * An empty record gives false, so it counts as missing, not as complete.
     */
    fun checkIfAllWallpapersExistLocally() = recordedFiles().let { it.isNotEmpty() && it.all(File::exists) }

    /**
     * True once a full day has passed since the last fetch; with no fetch recorded, the default of
     * 0 makes it true at once.
     */
    fun shouldRefreshWallpaperCache() =
        System.currentTimeMillis() - prefs.getLong("fetched_at", 0L) >= DateUtils.DAY_IN_MILLIS

    /** Downloads the list and each listed image; throws when the server can't be reached. */
    fun fetchWallpaperData() {
        val server = context.getString(R.string.wallpaper_server_url)
        val list = URL(server + "wallpapers.json").readText()
        directory.mkdirs()
        for (name in Gson().fromJson(list, Array<String>::class.java)) {
            // Each download overwrites any file of that name. An exception here leaves the old
            // list and time unrecorded-over.
            URL(server + name).openStream().use { input -> File(directory, name).outputStream().use { input.copyTo(it) } }
        }
        prefs.edit().putString("names", list).putLong("fetched_at", System.currentTimeMillis()).apply()
        retrieveImageFilesFromCache()
    }

    fun retrieveImageFilesFromCache() {
        wallpaperFiles = recordedFiles().filter(File::exists)
    }
}
