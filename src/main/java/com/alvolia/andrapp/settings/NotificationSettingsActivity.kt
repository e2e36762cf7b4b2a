/*
 * Shows two switches for push and email notifications and keeps each in step with a remote setting
 * and with the "UserSettings" shared preferences. onCreate reads the saved states and the install
 * id from those preferences, then the two processing methods set the switches and attach click
 * listeners. Each click sends the new value through UserApi on a background thread, then saves the
 * result on the UI thread. For push, a Firebase topic subscription must also succeed. On any
 * failure, the switch and the preference are set back to the old state and a connection error
 * toast is shown.
 */
package com.alvolia.andrapp.settings

import android.content.Context
import android.os.Bundle
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alvolia.andrapp.R
import com.alvolia.andrapp.api.UserApi
import com.google.firebase.messaging.FirebaseMessaging
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NotificationSettingsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var pushNotif: Switch
    private lateinit var emailNotif: Switch
    /**
     * Defaults match the getBoolean defaults below, so a missing key means the switch starts on.
     */
    private var pushNotifState = true
    private var emailNotifState = true
    /**
     * Passed only to the push API call; stays empty when no install_uuid was stored.
     */
    private var uuid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        pushNotif = findViewById(R.id.pushNotif)
        emailNotif = findViewById(R.id.emailNotif)

        pushNotifState = getSharedPreferences("UserSettings",
            Context.MODE_PRIVATE
        ).getBoolean("push_notifications", true)

        emailNotifState = getSharedPreferences("UserSettings",
            Context.MODE_PRIVATE
        ).getBoolean("email_notifications", true)

        // The non-null default makes getString fall back to an empty string when the key is
        // missing, which the !! relies on.
        uuid = getSharedPreferences("UserSettings",
            Context.MODE_PRIVATE
        ).getString("install_uuid", "")!!

        // Must run after the states are loaded, because each call copies its field into the
        // switch.
        pushStateProcessing()
        emailStateProcessing()
    }

    override fun onSupportNavigateUp(): Boolean {
        // up navigation behaves like the back button
        onBackPressed()
        // return true if you have consumed the event here
        // return false if you want the super behaviour too
        return true
    }

    private fun pushStateProcessing() {
        pushNotif.isChecked = pushNotifState
        // isChecked already holds the toggled value here, and the async result only changes it
        // later on the UI thread, so exactly one of the two branches runs per click.
        pushNotif.setOnClickListener {
            if (pushNotif.isChecked) {
                // UserApi runs on the background thread, and the preference and view updates are
                // posted back through uiThread.
                doAsync {
                    val remoteState = UserApi(this@NotificationSettingsActivity).setPushNotif(uuid, "1")
                    uiThread {
                        // The topic subscription starts only after the server call returns; "true"
                        // is saved only when both the server call and the subscription succeed.
                        FirebaseMessaging.getInstance().subscribeToTopic("basic_push_topic").addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                if (remoteState)
                                    getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("push_notifications", true).apply()
                            }
                            // Either failure reverts to off. For example, server true but
                            // subscription failed saves false, unchecks the switch and shows the
                            // toast.
                            if (!task.isSuccessful || !remoteState) {
                                getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("push_notifications", false).apply()
                                pushNotif.isChecked = false
                                val toast = Toast.makeText(this@NotificationSettingsActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    }
                }
            }
            // Mirrors the branch above for turning push off, using "0" and unsubscribing from the
            // same topic.
            if (!pushNotif.isChecked) {
                doAsync {
                    val remoteState = UserApi(this@NotificationSettingsActivity).setPushNotif(uuid, "0")
                    uiThread {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("basic_push_topic").addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                if (remoteState)
                                    getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("push_notifications", false).apply()
                            }
                            // Failure here restores the on state in both the preference and the
                            // switch.
                            if (!task.isSuccessful || !remoteState) {
                                getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("push_notifications", true).apply()
                                pushNotif.isChecked = true
                                val toast = Toast.makeText(this@NotificationSettingsActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as push, but with no uuid and no Firebase step, so only the server result decides.
     */
    private fun emailStateProcessing() {
        emailNotif.isChecked = emailNotifState
        emailNotif.setOnClickListener {
            if (emailNotif.isChecked) {
                doAsync {
                    val remoteState = UserApi(this@NotificationSettingsActivity).setEmailNotif("1")
                    uiThread {
                        if (remoteState)
                            getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("email_notifications", true).apply()
                        // A failed server call rolls the switch and the preference back to off.
                        if (!remoteState) {
                            getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("email_notifications", false).apply()
                            emailNotif.isChecked = false
                            val toast = Toast.makeText(this@NotificationSettingsActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            }
            // Turning email off uses "0", and a failure restores the on state.
            if (!emailNotif.isChecked) {
                doAsync {
                    val remoteState = UserApi(this@NotificationSettingsActivity).setEmailNotif("0")
                    uiThread {
                        if (remoteState)
                            getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("email_notifications", false).apply()
                        if (!remoteState) {
                            getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("email_notifications", true).apply()
                            emailNotif.isChecked = true
                            val toast = Toast.makeText(this@NotificationSettingsActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            }
        }
    }
}
