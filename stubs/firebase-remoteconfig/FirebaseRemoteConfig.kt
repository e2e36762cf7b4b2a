// Stand-in for Firebase Remote Config (not served): there is no config server, so a fetch never
// succeeds and every value is the type's default.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }

    /** Completes unsuccessfully: no remote values are fetched or activated. */
    fun fetchAndActivate(): Task<Boolean> =
        Tasks.forException(IllegalStateException("Remote Config server is not available"))

    fun getString(key: String): String = ""

    fun getBoolean(key: String): Boolean = false

    fun getLong(key: String): Long = 0L
}
