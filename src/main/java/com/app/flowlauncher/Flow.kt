package com.app.flowlauncher

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.app.flowlauncher.Utils.IconsHandler.IconPackCache
import com.app.flowlauncher.Utils.IconsHandler.IconsHandler
import com.app.flowlauncher.Utils.PackageAddedRemovedHandler
import com.app.flowlauncher.allApps.AllAppsProvider
import com.app.flowlauncher.billing.PremiumStatusManager
import com.app.flowlauncher.dagger.ApplicationComponent
import com.app.flowlauncher.dagger.DaggerApplicationComponent
import com.app.flowlauncher.homeScreen.glideCaching.CustomModel
import com.app.flowlauncher.homeScreen.glideCaching.CustomModelLoaderFactory
import com.app.flowlauncher.wallpaper.WallpaperHelper
import com.app.flowlauncher.widgets.WidgetModel
import com.bumptech.glide.Glide
import com.github.anrwatchdog.ANRWatchDog
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import dagger.android.AndroidInjector
import dagger.android.DaggerApplication
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class Flow : DaggerApplication() {

    lateinit var applicationComponent: ApplicationComponent
    /**
     * Volatile so the lock-free read in getIconsHandler sees an instance published by another
     * thread.
     */
    @Volatile
    private var iconsPackHandler: IconsHandler? = null
    /**
     * Assigned on an IO thread during onCreate; null until that background step runs.
     */
    var wallpaperHelper: WallpaperHelper? = null
    private val iconsHandlerLock = Any()
    private val mIconPackCache = IconPackCache()

    override fun applicationInjector(): AndroidInjector<out DaggerApplication> {
        // The component is set here, so reading applicationComponent before injection throws
        // UninitializedPropertyAccessException.
        applicationComponent = DaggerApplicationComponent
            .builder()
            .application(this)
            .build()
        return applicationComponent
    }

    companion object {
        fun getApplication(context: Context): Flow {
            // Throws ClassCastException if the application context is not a Flow.
            return context.applicationContext as Flow
        }
        fun iconPackCache(ctx: Context): IconPackCache {
            return getApplication(ctx).mIconPackCache
        }
    }
    
    fun getIconsHandler(): IconsHandler {
        // Fast path without the lock once an instance exists.
        iconsPackHandler?.let { return it }
        
        synchronized(iconsHandlerLock) {
            // Re-checked under the lock so two racing callers never create two handlers.
            return iconsPackHandler ?: IconsHandler(applicationContext).also { 
                iconsPackHandler = it 
            }
        }
    }

    /**
     * Initialize ANRWatchDog to detect and report Application Not Responding errors
     */
    private fun initializeANRWatchDog() {
        // A setup failure is recorded and the app continues without the watchdog.
        try {
            // The interceptor returns how many more milliseconds to wait: a block seen at 3000 ms
            // waits 2000 more, and 0 reports it now.
            ANRWatchDog(5000) // 5 second timeout for ANR detection
                .setReportMainThreadOnly() // Only report main thread blocks
                .setIgnoreDebugger(true) // Don't report ANRs when debugger is attached
                .setANRInterceptor { duration ->
                    // Postpone reporting until the block has lasted at least 5 seconds
                    if (duration < 5000L) {
                        // Not yet an ANR condition, wait for the remaining time
                        5000L - duration
                    } else {
                        // This is a real ANR condition
                        0L
                    }
                }
                .setANRListener { error ->
                    // Report the ANR to Crashlytics,
                    // but filter out false positive ANRs with a 0 ms duration
                    // Only a 0 ms duration is logged and never sent to Crashlytics.
                    if (error.duration == 0L) {
                        // Ignore false positive ANRs
                        Log.w("ANRWatchDog", "Ignoring false positive ANR: ${error.message}")
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(error)
                    }
                }
                .start()
        } catch (e: Exception) {
            // Report any exception during ANR initialization but don't crash the app
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun initializeUserId() {
        try {
            val sharedPref = SharedPreferencesHelper(this)
            var randomString = sharedPref.getDiagnosticsId()

            // If the random string is empty, generate a new one
            if (randomString.isEmpty()) {
                // 36 symbols over 8 positions gives about 2.8 trillion ids. The id is generated
                // once, persisted, and reused on later launches.
                val allowedChars = ('A'..'Z') + ('0'..'9')
                randomString = (1..8)
                    .map { allowedChars.random() }
                    .joinToString("")
                
                // Save the generated string to SharedPreferences
                sharedPref.setDiagnosticsId(randomString)
            }

            // Set the user ID in Firebase Crashlytics
            FirebaseCrashlytics.getInstance().setUserId(randomString)
        } catch (e: Exception) {
            // Report any exception during user ID initialization but don't crash the app
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onCreate() {
        registerAppInstallUninstallEventListener()
        super.onCreate()
        
        // Initialize Firebase explicitly first
        try {
            FirebaseApp.initializeApp(this)
        } catch (e: IllegalStateException) {
            // Firebase already initialized
        }
        
        // Explicitly enable Crashlytics after FirebaseApp.initializeApp()
        val crashlytics = FirebaseCrashlytics.getInstance()
        
        // Force enable for ALL builds (debug and release)
        crashlytics.setCrashlyticsCollectionEnabled(true)
        Log.d("Flow", "✅ Crashlytics explicitly enabled for this build")
        
        // Initialize ANRWatchDog to detect app freezes
        initializeANRWatchDog()
        
        // Initialize Crashlytics user ID
        GlobalScope.launch(Dispatchers.IO) {
            // Runs on IO because it reads preferences from disk; its own try/catch keeps failures
            // off the crash path.
            initializeUserId()
        }

        // Initialize RevenueCat
        Purchases.logLevel = LogLevel.DEBUG
        Purchases.configure(
            PurchasesConfiguration.Builder(this, "goog_REVENUECAT_API_KEY").build()
        )
        
        // Initialize premium status manager
        PremiumStatusManager.initialize()
        
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val helper = SharedPreferencesHelper(this@Flow)
                // getting all apps data
                if (helper.allAppsList.isEmpty()) {
                    val allAppsProvider = AllAppsProvider(packageManager, this@Flow)
                    allAppsProvider.retrieveAndSaveAllApps()
                }
                // Set default widgets if none are selected yet
                if (helper.selectedAppWidgetsSync.isEmpty()) {
                    // The three defaults are seeded only when nothing is selected, so existing
                    // selections are never overwritten.
                    val widgetListWithDefaults = listOf(
                        WidgetModel(-1),
                        WidgetModel(-2),
                        WidgetModel(-3)
                    )
                    helper.updateWidgetList(widgetListWithDefaults)
                }
            } catch (e: Exception) {
                // Report any exception during app initialization but don't crash the app
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        registerActivityLifecycleCallbacks(LifecycleCallbacks())

        // Run heavier initialization in the background
        GlobalScope.launch(Dispatchers.IO) {
            // All steps share one try block. A failure in wallpaper refresh skips Glide
            // registration and IconsHandler pre-creation, and the log breadcrumbs show which step
            // was reached.
            try {
                // Log start of WallpaperHelper initialization
                FirebaseCrashlytics.getInstance().log("Flow: Starting WallpaperHelper initialization")
                
                // Pre-initialize WallpaperHelper
                wallpaperHelper = WallpaperHelper(this@Flow)
                
                FirebaseCrashlytics.getInstance().log("Flow: WallpaperHelper created, starting refresh")
                // Refresh wallpapers at app startup
                refreshWallpapers()
                
                FirebaseCrashlytics.getInstance().log("Flow: Wallpaper refresh complete")
                
                // Register the custom Glide model loader
                FirebaseCrashlytics.getInstance().log("Flow: Starting Glide initialization")
                // Glide loads of CustomModel issued before this append find no matching loader.
                Glide.get(this@Flow).registry.append(
                    CustomModel::class.java,
                    InputStream::class.java, CustomModelLoaderFactory(applicationContext)
                )
                FirebaseCrashlytics.getInstance().log("Flow: Glide initialization complete")
                
                // Pre-initialize IconsHandler in background
                FirebaseCrashlytics.getInstance().log("Flow: Starting IconsHandler pre-initialization")
                // Builds the handler off the main thread so the first UI caller finds it cached.
                getIconsHandler()
                FirebaseCrashlytics.getInstance().log("Flow: IconsHandler pre-initialized successfully")
            } catch (e: Exception) {
                // Report any exception during background initialization with detailed logging
                Log.e("Flow", "Error in background initialization", e)
                FirebaseCrashlytics.getInstance().log("Flow: ERROR in background initialization")
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * If any wallpaper is missing locally, fetch. If all exist, fetch only when the cache is due
     * for refresh, otherwise read the cached files. A null helper does nothing.
     */
    private fun refreshWallpapers() {
        // Fetch wallpaper data unless all wallpapers already exist locally
        if (wallpaperHelper?.checkIfAllWallpapersExistLocally() == true) {
            // Check if we need to refresh the cache
            if (wallpaperHelper?.shouldRefreshWallpaperCache() == true) {
                wallpaperHelper?.fetchWallpaperData()
            } else {
                wallpaperHelper?.retrieveImageFilesFromCache()
            }
        } else {
            wallpaperHelper?.fetchWallpaperData()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Covers UI_HIDDEN and every more severe level, so icons are dropped whenever the UI is
        // hidden or memory is tight.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            mIconPackCache.clearCache(this)
        }
    }

    private fun registerAppInstallUninstallEventListener() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // Media actions carry "file" URIs while package actions carry "package" URIs, so both
        // schemes are added to one filter.
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED)
        intentFilter.addDataScheme("package")
        intentFilter.addDataScheme("file")
        // Registered for the life of the process; this class never unregisters it.
        ContextCompat.registerReceiver(this, PackageAddedRemovedHandler(), intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
    
    /**
     * Reset the cached IconsHandler so the next access creates a new instance.
     */
    fun resetIconsHandler() {
        synchronized(iconsHandlerLock) {
            // The next getIconsHandler call builds a fresh handler. Callers already holding the
            // old one keep using it.
            iconsPackHandler = null
        }
    }

}
