package com.alvolia.andrapp.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.alvolia.andrapp.R

/**
 * Automatic actions of the player service. Each setting is read once from the "UserSettings"
 * preferences to seed its switch, with the same defaults the service uses. The service reads them
 * again on every event, so a change applies at once.
 */
class AutoactionsSettingsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private var autoPlayHeadset = false
    private var autoPlayA2dp = false
    private var miffleSoundWhenNotif = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autoactions_settings)

        // Establish the app bar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Load user settings
        val userSettings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        autoPlayHeadset = userSettings.getBoolean("auto_play_headset", false)
        autoPlayA2dp = userSettings.getBoolean("auto_play_a2dp", false)
        miffleSoundWhenNotif = userSettings.getBoolean("miffle_sound_when_notif", true)

        // Set up the settings controls
        switchSetting(R.id.autoPlayHeadset, "auto_play_headset", autoPlayHeadset)
        switchSetting(R.id.autoPlayA2dp, "auto_play_a2dp", autoPlayA2dp)
        switchSetting(R.id.miffleSoundWhenNotif, "miffle_sound_when_notif", miffleSoundWhenNotif)
    }

    /**
     * Up navigation behaves like Back, so this screen returns to whatever opened it.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}

/**
 * One switch row of the settings screens: the switch shows the stored value, and a tap stores the
 * new state under the given "UserSettings" key.
 */
internal fun AppCompatActivity.switchSetting(switchId: Int, key: String, current: Boolean) {
    val settingBtn = findViewById<Switch>(switchId)
    settingBtn.isChecked = current
    val settingListener = View.OnClickListener {
        // A Switch toggles itself before calling the click listener, so isChecked is already
        // the new state here.
        this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean(key, settingBtn.isChecked).apply()
        Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
    }
    settingBtn.setOnClickListener(settingListener)
}
