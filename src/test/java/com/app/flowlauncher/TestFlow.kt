/*
 * Application classes and helpers for FlowTest. TestFlow prepares the host before Flow's own
 * onCreate runs: it grants INTERNET, points RevenueCat at an address that never answers, installs
 * two fake launcher apps and starts the local wallpaper server. FlowWithoutWallpaperServer and
 * RelaunchedFlow each change one of these preconditions. The top-level functions let the tests
 * install apps, switch the server on and off, and wait on the main looper.
 */
package com.app.flowlauncher

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.*
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import com.app.flowlauncher.widgets.WidgetModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Purchases
import com.sun.net.httpserver.HttpServer
import java.net.URL
import org.robolectric.Shadows.shadowOf
import wallpaperserver.WallpaperServer

/** The host's part of a start: INTERNET granted, RevenueCat offline, two apps, the wallpaper server. */
open class TestFlow : Flow() {
    override fun onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET)
        Purchases.proxyURL = URL("http://localhost:9/") // nothing answers there
        installApp(this, "com.example.calendar", "Calendar")
        installApp(this, "com.example.browser", "Browser")
        wallpaperServer(this !is FlowWithoutWallpaperServer)
        // The stub's lists live for the whole process, so they are cleared for each new
        // application and hold only this start's entries.
        FirebaseCrashlytics.run { logs.clear(); recordedExceptions.clear() }
        super.onCreate()
    }
}

class FlowWithoutWallpaperServer : TestFlow()

class RelaunchedFlow : TestFlow() {
    override fun onCreate() {
        // These are written before super.onCreate so that the start finds an existing id and
        // widget list.
        SharedPreferencesHelper(this).run { setDiagnosticsId("EARLIER1"); updateWidgetList(listOf(WidgetModel(7))) }
        super.onCreate()
    }
}

val launcherIntent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

fun installApp(context: Context, name: String, label: String) {
    val app = ApplicationInfo().apply { packageName = name }
    val activity = ActivityInfo().apply { packageName = name; nonLocalizedLabel = label; applicationInfo = app }
    val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    shadowOf(context.packageManager).run {
        addResolveInfoForIntent(launcherIntent, ResolveInfo().apply { activityInfo = activity })
        setApplicationIcon(name, BitmapDrawable(context.resources, icon))
    }
}

private var server: HttpServer? = null

fun wallpaperServer(up: Boolean) {
    if (up && server == null) server = WallpaperServer.start()
    // stop(0) stops the server without delay. Clearing server lets a later call with true start a
    // new one.
    if (!up) server?.stop(0).also { server = null }
}

/**
 * Idles the main looper until the condition holds or 20 seconds pass; check then throws
 * IllegalStateException if the condition still fails.
 */
fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
    check(condition())
}

/** Waits for the end of Flow's background start-up chain. */
fun awaitStartUpChain() = await {
    // Flow logs one of these two lines when its chain ends, whether it succeeded or failed.
    FirebaseCrashlytics.logs.any { it.endsWith("pre-initialized successfully") || it.endsWith("ERROR in background initialization") }
}
