/*
 * Asks PackageManager for launcher activities and replaces SharedPreferencesHelper's allAppsList
 * with the result.
 */
package com.app.flowlauncher.allApps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.app.flowlauncher.SharedPreferencesHelper

/** A launchable app as the app list shows it. */
data class AppModel(val label: String, val packageName: String)

class AllAppsProvider(private val packageManager: PackageManager, private val context: Context) {

    /** Saves the apps that have a launcher activity, one entry per package, sorted by label. */
    fun retrieveAndSaveAllApps() {
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // distinctBy keeps the first activity found for a package, so an app with two launcher
        // activities appears once, under that activity's label. Sorting uses lowercase labels, so
        // "atlas" comes before "Browser".
        SharedPreferencesHelper(context).allAppsList = packageManager
            .queryIntentActivities(launcherIntent, 0)
            .map { AppModel(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }
}
