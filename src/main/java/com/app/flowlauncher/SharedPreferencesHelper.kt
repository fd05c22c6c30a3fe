/*
 * Each instance opens the private "flow_preferences" file itself, so separate instances read and
 * write the same values. Writes use apply(), which changes the in-memory values at once and the
 * disk later. Lists round-trip through Gson as JSON arrays.
 */
package com.app.flowlauncher

import android.content.Context
import com.app.flowlauncher.allApps.AppModel
import com.app.flowlauncher.widgets.WidgetModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The launcher's settings, in one SharedPreferences file; lists are stored as JSON. */
class SharedPreferencesHelper(context: Context) {
    private val prefs = context.getSharedPreferences("flow_preferences", Context.MODE_PRIVATE)

    /**
     * A key that was never set reads as the empty string; with a non-null default, the !! only
     * sees a stored string or that default.
     */
    fun getDiagnosticsId(): String = prefs.getString("diagnostics_id", "")!!

    fun setDiagnosticsId(id: String) = prefs.edit().putString("diagnostics_id", id).apply()

    /** Saved by AllAppsProvider. */
    var allAppsList: List<AppModel>
        get() = readList("all_apps")
        set(value) = writeList("all_apps", value)

    val selectedAppWidgetsSync: List<WidgetModel>
        get() = readList("selected_widgets")

    fun updateWidgetList(widgets: List<WidgetModel>) = writeList("selected_widgets", widgets)

    /**
     * A missing key gives an empty list. The reified T lets Gson build a List<T> type, so elements
     * come back as T and not as generic maps.
     */
    private inline fun <reified T> readList(key: String): List<T> {
        val json = prefs.getString(key, null) ?: return emptyList()
        return Gson().fromJson(json, TypeToken.getParameterized(List::class.java, T::class.java).type)
    }

    private fun writeList(key: String, list: List<Any>) = prefs.edit().putString(key, Gson().toJson(list)).apply()
}
