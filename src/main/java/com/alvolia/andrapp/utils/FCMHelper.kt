/*
 * Sets up Firebase push messaging. initStart subscribes to a system topic, then to a basic topic,
 * then sends the device token to the server. Each subscription is made at most once, recorded by a
 * flag in "AppStates". The basic topic also requires the "push_notifications" user setting, which
 * defaults to on. The token arrives asynchronously and is posted on a background thread together
 * with the stored install id.
 */
package com.alvolia.andrapp.utils

import android.content.Context
import com.alvolia.andrapp.api.UserApi
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import org.jetbrains.anko.doAsync

class FCMHelper(val context: Context) {
    fun initStart() {
        systemChannel()
        basicChannel()
        sendFCMtoken()
    }

    protected fun systemChannel() {
        val subscribe = !context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).getBoolean("push_ch_system", false)

        if (subscribe) {
            try {
                FirebaseMessaging.getInstance().subscribeToTopic("system_alvolia_topic")
            } catch (e: IllegalStateException) {}
            // The flag is written even when subscribeToTopic threw IllegalStateException, so later
            // calls do not try again.
            context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putBoolean("push_ch_system", true).apply()
        }
    }
    protected fun basicChannel() {
        val allow_push = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("push_notifications", true)
        // Turning pushes off in settings only blocks a first subscription; it does not unsubscribe
        // an existing one.
        val subscribe = !context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).getBoolean("push_ch_basic", false) && allow_push

        if (subscribe) {
            try {
                FirebaseMessaging.getInstance().subscribeToTopic("basic_push_topic")
            } catch (e: IllegalStateException) {}
            context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putBoolean("push_ch_basic", true).apply()
        }
    }
    protected fun sendFCMtoken() {
        try {
            // The listener runs later, and a failed task or a null result sends nothing.
            FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            return@addOnCompleteListener
                        }

                        val result = task.result

                        if (result != null) {
                            val token = result.token
                            // isNetworkConnected also reports false during a stored server
                            // maintenance window, so no token is sent then.
                            if (NetworkConn.isNetworkConnected(context)) {
                                doAsync {
                                    val user_api = UserApi(context)
                                    val install_id = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("install_uuid", "")
                                    user_api.sendGCMKey(install_id!!, token)
                                }
                            }
                        }
                    }
        } catch (e: IllegalStateException) {}
    }
}
