/*
 * On any broadcast it is registered for, rebuilds the whole saved app list off the main thread;
 * the intent's action and package are never read. A failure goes to Crashlytics instead of
 * crashing the receiver.
 */
package com.app.flowlauncher.Utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.app.flowlauncher.allApps.AllAppsProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Refreshes the saved app list when an app is installed or removed. */
class PackageAddedRemovedHandler : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The GlobalScope job outlives onReceive, and nothing awaits or cancels it.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                AllAppsProvider(context.packageManager, context).retrieveAndSaveAllApps()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }
}
