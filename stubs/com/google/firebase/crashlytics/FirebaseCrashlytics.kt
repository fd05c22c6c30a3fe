/*
 * Keeps the user id, logs and exceptions readable in memory; collection starts off, whereas real
 * Crashlytics collects by default.
 */
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for Firebase Crashlytics, which no registry here serves: only the members Flow calls.
 * Nothing is sent; each call writes to Android's log and keeps what it was given here.
 */
object FirebaseCrashlytics {
    private const val TAG = "FirebaseCrashlytics"

    @JvmStatic
    fun getInstance() = this

    var isCrashlyticsCollectionEnabled = false
        private set
    var userId: String? = null
        private set
    val logs: MutableList<String> = CopyOnWriteArrayList()
    val recordedExceptions: MutableList<Throwable> = CopyOnWriteArrayList()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCrashlyticsCollectionEnabled = enabled.also { Log.i(TAG, "collection enabled: $it") }
    }

    fun setUserId(id: String) {
        userId = id.also { Log.i(TAG, "user id: $it") }
    }

    fun log(message: String) {
        logs.add(message.also { Log.i(TAG, it) })
    }

    fun recordException(throwable: Throwable) {
        recordedExceptions.add(throwable.also { Log.e(TAG, "recorded", it) })
    }
}
