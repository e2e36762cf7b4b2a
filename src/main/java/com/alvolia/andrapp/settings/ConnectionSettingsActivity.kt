package com.alvolia.andrapp.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.alvolia.andrapp.R

/**
 * Connection and quality settings. Each setting is read once from the "UserSettings" preferences
 * to seed its control, with the same defaults its readers use. Later changes are written straight
 * to preferences with apply().
 */
class ConnectionSettingsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private var onlyWifiDownload = true
    private var playOnlyDownloadedBooks = false
    private var downloadQuality = "medium"
    private var onlineWifiQuality = "medium"
    private var onlineMobileQuality = "medium"

    // The quality names the server takes as the last path segment of the play and size requests.
    private val qualities = listOf("low", "medium", "high")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection_settings)

        // Establish the app bar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Load user settings
        val userSettings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        onlyWifiDownload = userSettings.getBoolean("only_wifi_download", true)
        playOnlyDownloadedBooks = userSettings.getBoolean("play_only_downloaded_books", false)
        downloadQuality = userSettings.getString("download_quality", "medium")!!
        onlineWifiQuality = userSettings.getString("online_wifi_quality", "medium")!!
        onlineMobileQuality = userSettings.getString("online_mobile_quality", "medium")!!

        // Set up the settings controls
        switchSetting(R.id.onlyWifiDownload, "only_wifi_download", onlyWifiDownload)
        switchSetting(R.id.playOnlyDownloadedBooks, "play_only_downloaded_books", playOnlyDownloadedBooks)
        quality(R.id.downloadQuality, R.id.downloadQualityText, R.string.sett_download_quality_title, "download_quality", downloadQuality)
        quality(R.id.onlineWifiQuality, R.id.onlineWifiQualityText, R.string.sett_online_wifi_quality_title, "online_wifi_quality", onlineWifiQuality)
        quality(R.id.onlineMobileQuality, R.id.onlineMobileQualityText, R.string.sett_online_mobile_quality_title, "online_mobile_quality", onlineMobileQuality)
    }

    /**
     * Up navigation behaves like Back, so this screen returns to whatever opened it.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * One quality row: the text shows the stored name, and the dialog stores the chosen name under
     * the given key.
     */
    private fun quality(rowId: Int, textId: Int, titleRes: Int, key: String, current: String) {
        val qualityText = findViewById<TextView>(textId)
        qualityText.text = current
        val qualityRow = findViewById<LinearLayout>(rowId)
        val listener = View.OnClickListener {
            MaterialDialog(this)
                .title(res = titleRes)
                .listItemsSingleChoice(items = qualities, initialSelection = qualities.indexOf(qualityText.text.toString())) { materialDialog, i, s ->
                    this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putString(key, s.toString()).apply()
                    qualityText.text = s
                    Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
                }
                .show()
        }
        qualityRow.setOnClickListener(listener)
    }

}
