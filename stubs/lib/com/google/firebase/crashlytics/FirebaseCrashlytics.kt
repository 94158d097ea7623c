// Stand-in for FirebaseCrashlytics (firebase-crashlytics needs an initialised FirebaseApp, which
// does not exist under Robolectric): the calls the app makes, each only logged with android.util.Log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        Log.d(TAG, "setCrashlyticsCollectionEnabled $enabled")
    }

    fun setUserId(identifier: String) {
        Log.d(TAG, "setUserId $identifier")
    }

    fun setCustomKey(key: String, value: String) {
        Log.d(TAG, "setCustomKey $key = $value")
    }

    fun log(message: String?) {
        Log.d(TAG, "log $message")
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "recordException", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
