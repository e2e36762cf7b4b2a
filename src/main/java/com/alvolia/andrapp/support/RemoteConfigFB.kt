/*
 * Mirrors selected Firebase Remote Config values into the RemoteConfigData shared preferences and
 * reads them back through typed getters. updateDefaults starts an asynchronous fetch-and-activate
 * and writes the values only when that task succeeds. The getters therefore return the copy stored
 * by the last successful fetch, or their defaults if none has completed.
 */
package com.alvolia.andrapp.support

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class RemoteConfigFB(private val context: Context) {

    private var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    private var perfs = context.getSharedPreferences("RemoteConfigData", Context.MODE_PRIVATE)

    fun updateDefaults() {
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(object : OnCompleteListener<Boolean> {
                    override fun onComplete(task: Task<Boolean>) {
                        if (task.isSuccessful) {
                            // All values are written in one batched edit. Every double quote is
                            // stripped from api_domain, old_downloads_time is stored under
                            // oldDownloadsTime, and the two counters are narrowed from Long with
                            // toInt.
                            perfs.edit()
                                    .putString("api_domain", remoteConfig.getString("api_domain").replace("\"", ""))
                                    .putBoolean("isSubsPollEnabled", remoteConfig.getBoolean("isSubsPollEnabled"))
                                    .putBoolean("isSubsAdsVideoEnabled", remoteConfig.getBoolean("isSubsAdsVideoEnabled"))
                                    .putBoolean("isSubsRefEnabled", remoteConfig.getBoolean("isSubsRefEnabled"))
                                    .putLong("oldDownloadsTime", remoteConfig.getLong("old_downloads_time"))
                                    .putInt("ads_playbook_counter", remoteConfig.getLong("ads_playbook_counter").toInt())
                                    .putLong("ads_between_screen_interval", remoteConfig.getLong("ads_between_screen_interval"))
                                    .putInt("native_ads_step", remoteConfig.getLong("native_ads_step").toInt())
                                    .apply()
                        }
                    }
                })
    }

    fun getInt(option: String, default: Int = 0): Int {
        return perfs.getInt(option, default)
    }

    fun getString(option: String, default: String = ""): String {
        return perfs.getString(option, default)!!
    }

    fun getBoolean(option: String, default: Boolean = false): Boolean {
        return perfs.getBoolean(option, default)
    }

    /**
     * Unlike the other getters, this one defaults to a fixed non-zero constant rather than zero.
     */
    fun getLong(option: String, default: Long = 1561982421000): Long {
        return perfs.getLong(option, default)
    }
}
