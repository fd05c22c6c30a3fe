/*
 * Robolectric tests of the launcher's start and its helpers. By Robolectric's naming rule each
 * test gets a fresh TestFlow, or the subclass named in @Config, whose onCreate sets up fake apps
 * and a local wallpaper server. Because Flow's start-up work continues off the main thread, most
 * tests use await, which idles the main looper, until the chain logs its end. Assertions read
 * state back through SharedPreferencesHelper, the Crashlytics stub's lists and Robolectric
 * shadows.
 */
package com.app.flowlauncher

import android.app.*
import android.content.ComponentCallbacks2.*
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.widget.LinearLayout
import com.app.flowlauncher.Utils.PackageAddedRemovedHandler
import com.app.flowlauncher.allApps.AppModel
import com.app.flowlauncher.billing.PremiumStatusManager
import com.app.flowlauncher.homeScreen.glideCaching.CustomModel
import com.app.flowlauncher.wallpaper.WallpaperHelper
import com.app.flowlauncher.widgets.WidgetModel
import com.bumptech.glide.Glide
import com.github.anrwatchdog.ANRError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.util.concurrent.*
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTypeface

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    private val app = RuntimeEnvironment.getApplication() as Flow
    private val crashlytics = FirebaseCrashlytics.getInstance()
    private val prefs = SharedPreferencesHelper(app)
    private val browser = "com.example.browser"

    /**
     * Waiting for the chain keeps its background work from spilling into the next test. Glide's
     * singleton lives for the whole process, so it is torn down to give each test a fresh one.
     */
    @After
    fun tearDown() {
        awaitStartUpChain()
        Glide.tearDown()
    }

    @Test
    fun startRunsEveryStep() {
        // The user id and the widget selection come from separate steps of the start. Waiting for
        // both, then for the chain's end, keeps the assertions from racing the background work.
        await { crashlytics.userId == prefs.getDiagnosticsId() && prefs.selectedAppWidgetsSync.isNotEmpty() }
        awaitStartUpChain()
        println("diagnostics id: ${prefs.getDiagnosticsId()}\nsaved apps: ${prefs.allAppsList}\n" +
            "selected widgets: ${prefs.selectedAppWidgetsSync}\npremium: ${PremiumStatusManager.isPremium}\n" +
            "wallpapers: ${app.wallpaperHelper?.wallpaperFiles}")
        // Eight upper-case letters or digits is the format this test expects of a newly made id.
        assertTrue(prefs.getDiagnosticsId().matches(Regex("[A-Z0-9]{8}")))
        // Calendar is installed first, but Browser is listed first because AllAppsProvider sorts
        // by label.
        assertEquals(listOf(AppModel("Browser", browser), AppModel("Calendar", "com.example.calendar")), prefs.allAppsList)
        // On a first start the launcher's own widgets, ids -1 to -3, are selected.
        assertEquals(listOf(WidgetModel(-1), WidgetModel(-2), WidgetModel(-3)), prefs.selectedAppWidgetsSync)
        assertEquals(3, app.wallpaperHelper!!.wallpaperFiles.count { it.exists() })
        assertNotNull(app.applicationComponent)
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is PackageAddedRemovedHandler })
        // Application keeps its registered callbacks in a private field, which is read here by
        // reflection.
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks").apply { isAccessible = true }
        assertTrue((callbacks.get(app) as List<*>).any { it is LifecycleCallbacks })
        // The main looper runs only when the test idles it, so the ANR watchdog can record an
        // ANRError in any test; those are excluded.
        assertEquals(listOf<Throwable>(), crashlytics.recordedExceptions.filter { it !is ANRError })
        // RevenueCat can't be reached at the proxy TestFlow sets, and an error leaves isPremium at
        // false.
        assertFalse(PremiumStatusManager.isPremium)
    }

    @Test
    @Config(application = RelaunchedFlow::class)
    fun earlierLaunchKeepsItsIdAndWidgetSelection() {
        await { crashlytics.userId == "EARLIER1" && prefs.allAppsList.isNotEmpty() }
        // The sleep gives any later start-up step time to overwrite the values that RelaunchedFlow
        // stored before the start, which the assertions would then catch.
        Thread.sleep(200)
        assertEquals("EARLIER1", prefs.getDiagnosticsId())
        assertEquals(listOf(WidgetModel(7)), prefs.selectedAppWidgetsSync)
    }

    @Test
    fun installsAndRemovalsRefreshTheAppList() {
        await { prefs.allAppsList.size == 2 }
        installApp(app, "com.example.atlas", "Atlas")
        // The start registered PackageAddedRemovedHandler, so this broadcast makes it rebuild the
        // list from the shadow PackageManager.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.atlas")))
        await { prefs.allAppsList.size == 3 }
        // Removing the resolve info is what removes the browser; the handler never reads the
        // broadcast's package.
        shadowOf(app.packageManager).removeResolveInfosForIntent(launcherIntent, browser)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$browser")))
        await { prefs.allAppsList.map { it.label } == listOf("Atlas", "Calendar") }
    }

    @Test
    @Config(application = FlowWithoutWallpaperServer::class)
    fun wallpapersAreFetchedWhenMissingOrStaleAndElseReadFromDisk() {
        awaitStartUpChain() // the start goes on with the server down
        // Exactly one non-ANR exception is recorded: the failed connection to the absent server.
        assertTrue(crashlytics.recordedExceptions.single { it !is ANRError } is ConnectException)
        // refreshWallpapers is private in Flow, so it is called by reflection, and anything it
        // throws arrives wrapped in InvocationTargetException.
        val refresh = Flow::class.java.getDeclaredMethod("refreshWallpapers").apply { isAccessible = true }
        wallpaperServer(true)
        refresh(app) // all missing: fetched
        val files = app.wallpaperHelper!!.wallpaperFiles
        // The order is that of the served list, not alphabetical.
        assertEquals(listOf("sky.png", "forest.png", "sunset.png"), files.filter { it.length() > 0 }.map { it.name })
        wallpaperServer(false)
        // A new helper starts with no files in memory, so getting equal files afterward proves
        // they were read from disk.
        app.wallpaperHelper = WallpaperHelper(app)
        refresh(app) // all present and fresh: read from disk, no request
        assertEquals(files, app.wallpaperHelper!!.wallpaperFiles)
        // A fetched_at of 0 makes shouldRefreshWallpaperCache true, so refresh must fetch, and
        // with the server down it throws.
        app.getSharedPreferences("wallpapers", 0).edit().putLong("fetched_at", 0).commit()
        assertTrue(assertThrows(InvocationTargetException::class.java) { refresh(app) }.cause is ConnectException) // stale
    }

    @Test
    fun glideLoadsAppIconsThroughCustomModel() {
        awaitStartUpChain()
        // Glide runs both requests on its own threads. The second names a package that was never
        // installed, so its fetch fails.
        val loaded = Glide.with(app).asBitmap().load(CustomModel(browser)).submit()
        val missing = Glide.with(app).asBitmap().load(CustomModel("com.example.missing")).submit()
        await { loaded.isDone && missing.isDone }
        // installApp gives each fake app a red 4x4 icon, so the pixel at (1, 1) is red.
        assertEquals(Color.RED, loaded.get().getPixel(1, 1))
        // A failed load comes out of the future as an ExecutionException.
        assertThrows(ExecutionException::class.java) { missing.get() }
    }

    @Test
    fun iconsHandlerIsSharedUntilReset() {
        awaitStartUpChain()
        app.resetIconsHandler()
        // After the reset, both threads race to create the handler. A one-element set shows that
        // they, and a later call, all got the same instance.
        val racers = List(2) { FutureTask(app::getIconsHandler).also { thread(block = it::run) } }
        assertEquals(setOf(app.getIconsHandler()), racers.map { it.get() }.toSet())
        app.resetIconsHandler()
        // After a second reset a new instance is made.
        assertNotSame(racers[0].get(), app.getIconsHandler())
    }

    @Test
    fun trimMemoryClearsIconsFromUiHidden() {
        app.getIconsHandler().getIcon(browser)
        // TRIM_MEMORY_RUNNING_LOW (10) is below TRIM_MEMORY_UI_HIDDEN (20), so the icons must
        // survive it and be cleared only at UI_HIDDEN.
        app.onTrimMemory(TRIM_MEMORY_RUNNING_LOW)
        assertNotNull(Flow.iconPackCache(app).get(browser))
        app.onTrimMemory(TRIM_MEMORY_UI_HIDDEN)
        assertNull(Flow.iconPackCache(app).get(browser))
    }

    @Test
    fun activityEventsLeaveBreadcrumbs() {
        // setup() runs create, start and resume. This sequence never saves instance state, so no
        // onSaveInstanceState is expected.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        val events = listOf("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy")
        // The prefix filter drops other log lines, such as those from the start-up chain.
        assertEquals(events.map { "Activity: $it" }, crashlytics.logs.filter { it.startsWith("Activity: ") })
    }

    @Test
    fun mainThreadBlockIsRecordedAsAnr() {
        // The test thread is the main looper's thread, so sleeping blocks it for six seconds,
        // longer than the 5000 ms the assertion requires.
        Thread.sleep(6000)
        assertTrue(crashlytics.recordedExceptions.any { it is ANRError && it.duration >= 5000 })
    }

    @Test
    fun textViewsApplyTheirOwnAppearanceAndKeepWhatCodeSets() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val views = listOf(TextViewBold(activity), TextViewBook(activity), TextViewLight(activity), TextViewMedium(activity))
        val coded = TextViewMedium(activity).apply { typeface = Typeface.MONOSPACE }
        activity.setContentView(LinearLayout(activity).apply { (views + coded).forEach(::addView) })
        // Idling runs anything the views posted; the MONOSPACE typeface set in code must survive
        // that.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Typeface.MONOSPACE, coded.typeface)
        assertEquals(Typeface.BOLD, views[0].typeface.style)
        // Robolectric's ShadowTypeface records the family name each typeface was created from.
        val families = views.drop(1).map { Shadow.extract<ShadowTypeface>(it.typeface).fontDescription.familyName }
        assertEquals(listOf("sans-serif", "sans-serif-light", "sans-serif-medium"), families)
    }
}
