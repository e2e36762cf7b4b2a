// Stand-in for Crashlytics (Fabric API, not served): what the app reports is written to the log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    private const val TAG = "Crashlytics"

    @JvmStatic
    fun setUserIdentifier(identifier: String?) {
        Log.i(TAG, "user identifier: $identifier")
    }

    @JvmStatic
    fun setUserEmail(email: String?) {
        Log.i(TAG, "user email: $email")
    }

    @JvmStatic
    fun setUserName(name: String?) {
        Log.i(TAG, "user name: $name")
    }

    @JvmStatic
    fun logException(throwable: Throwable) {
        Log.e(TAG, "logged exception", throwable)
    }
}
