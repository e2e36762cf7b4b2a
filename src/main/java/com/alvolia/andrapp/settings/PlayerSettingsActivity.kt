/*
 * Shows the player preferences screen and keeps each control in step with the "UserSettings"
 * shared preferences file. onCreate reads every stored value into the fields first, then calls the
 * setup methods, which copy those fields into their widgets before attaching listeners. Each
 * listener writes only its own key back with apply() and shows the same confirmation toast. The
 * fields are read once at setup and are not refreshed when a listener saves. The
 * swipe-notification switch is hidden, not wired.
 */
package com.alvolia.andrapp.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.alvolia.andrapp.R

class PlayerSettingsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    /**
     * Cached copies of the stored settings; each initial value matches the default passed to its
     * getter in onCreate.
     */
    private var lastPlayableBook = false
    private var swipePlayerNotifi = false
    /**
     * Playback speed multiplier, where 1F is normal speed; playedSpeed converts it to seekbar
     * progress and back.
     */
    private var playedSteep = 1F
    /**
     * Skip interval in seconds, shown on screen as "N secs".
     */
    private var fastRewindTime = 10
    private var sleepTimerShake = false
    private var onlinePlayCaching = true
    private var increaseBufferSize = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_settings)

        // Establish the app bar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Load user settings
        val userSettings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        lastPlayableBook = userSettings.getBoolean("show_last_playable_book", false)
        swipePlayerNotifi = userSettings.getBoolean("swipe_player_notifi", false)
        playedSteep = userSettings.getFloat("played_speed", 1F)
        fastRewindTime = userSettings.getInt("fast_rewind", 10)
        sleepTimerShake = userSettings.getBoolean("sleep_timer_shake", false)
        onlinePlayCaching = userSettings.getBoolean("online_play_caching", true)
        increaseBufferSize = userSettings.getBoolean("increase_buffer_size", false)

        // Set up the settings controls
        lastPlayableBook()
        swipePlayerNotifi()
        playedSpeed()
        fastRewind()
        sleepTimerShake()
        onlinePlayCachingFun()
        increaseBufferSize()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves like the back button; returning true reports the
        // navigation as handled.
        onBackPressed()
        return true
    }

    private fun increaseBufferSize() {
        val increaseBufferSizeBtn = findViewById<Switch>(R.id.bufferSize)
        // The state is set before the listener exists, and click listeners do not fire on
        // programmatic changes, so loading never writes the value back.
        increaseBufferSizeBtn.isChecked = increaseBufferSize
        // A switch toggles before its click listener runs, so isChecked already holds the new
        // state. Exactly one branch stores it and shows the toast. apply() updates memory at once
        // and writes to disk in the background.
        val increaseBufferSizeListener = View.OnClickListener {
            if (increaseBufferSizeBtn.isChecked) {
                this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("increase_buffer_size", true).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
            if (!increaseBufferSizeBtn.isChecked) {
                this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("increase_buffer_size", false).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        }
        increaseBufferSizeBtn.setOnClickListener(increaseBufferSizeListener)
    }

    private fun fastRewind() {
        val fastFwText = findViewById<TextView>(R.id.fastRewindText)
        // Uses the same "N secs" wording as the dialog items, so the label reads the same before
        // and after a pick.
        fastFwText.text = "$fastRewindTime secs"
        val fastRewind = findViewById<LinearLayout>(R.id.fastRewind)
        val listener = View.OnClickListener {
            // Each tap opens a single-choice list built from R.array.ff_time. Picking "30 secs"
            // strips " secs", stores 30 under fast_rewind and shows the picked text as the label.
            MaterialDialog(this)
                .title(res = R.string.sett_fast_rewind_title)
                .listItemsSingleChoice(items = resources.getStringArray(R.array.ff_time).toMutableList()) { materialDialog, i, s ->
                    this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putInt("fast_rewind", s.toString().replace(" secs", "").toInt()).apply()
                    fastFwText.text = s
                    Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
                }
                .show()
        }
        fastRewind.setOnClickListener(listener)
    }

    private fun lastPlayableBook() {
        val lastPlayableBookBtn = findViewById<Switch>(R.id.lastPlayableBook)
        // Same load-then-listen pattern as increaseBufferSize, for the key
        // show_last_playable_book.
        lastPlayableBookBtn.isChecked = lastPlayableBook
        val lastPlayableBookListener = View.OnClickListener {
            if (lastPlayableBookBtn.isChecked) {
                this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("show_last_playable_book", true).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
            if (!lastPlayableBookBtn.isChecked) {
                this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("show_last_playable_book", false).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        }
        lastPlayableBookBtn.setOnClickListener(lastPlayableBookListener)
    }

    private fun sleepTimerShake() {
        val sleepTimerShakeBtn = findViewById<Switch>(R.id.shakeSleepTimer)
        // Same pattern, for the key sleep_timer_shake.
        sleepTimerShakeBtn.isChecked = sleepTimerShake
        val sleepTimerShakeListener = View.OnClickListener {
            if (sleepTimerShakeBtn.isChecked) {
                this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("sleep_timer_shake", true).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
            if (!sleepTimerShakeBtn.isChecked) {
                this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("sleep_timer_shake", false).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        }
        sleepTimerShakeBtn.setOnClickListener(sleepTimerShakeListener)
    }

    private fun onlinePlayCachingFun() {
        val onlinePlayCachingBtn = findViewById<Switch>(R.id.onlinePlayCaching)
        // Same pattern, for online_play_caching, whose stored default is true, unlike the other
        // switches.
        onlinePlayCachingBtn.isChecked = onlinePlayCaching
        val onlinePlayCachingListener = View.OnClickListener {
            if (onlinePlayCachingBtn.isChecked) {
                this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("online_play_caching", true).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
            if (!onlinePlayCachingBtn.isChecked) {
                this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("online_play_caching", false).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        }
        onlinePlayCachingBtn.setOnClickListener(onlinePlayCachingListener)
    }

    private fun swipePlayerNotifi() {
        val swipePlayerNotifiBtn = findViewById<Switch>(R.id.swipePlayerNotifi)
        // GONE hides the switch and frees its space. Its stored value is loaded in onCreate, but
        // no listener is attached here.
        swipePlayerNotifiBtn.visibility = View.GONE
    }

    private fun playedSpeed() {
        val seekBar = findViewById<SeekBar>(R.id.defaultPlayerSpeedSeekbar)
        val playedSpeedText = findViewById<TextView>(R.id.defaultPlayerSpeedText)
        // Shows the stored speed, for example "1.0x".
        playedSpeedText.text = "${getString(R.string.default_player_speed)}:  ${playedSteep}x"
        seekBar.incrementProgressBy(10)
        // Maps speed onto progress with 0.5x at zero: 1.0x becomes (1.0 - 0.5) * 100 = 50, and
        // 0.5x becomes 0.
        seekBar.progress = ((playedSteep - 0.5F) * 100).toInt()
        seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags save, so setting progress during setup does not rewrite the
                // stored speed.
                if (fromUser) {
                    // Progress is rounded down to a multiple of 10 and then mapped back to a
                    // speed, giving 0.1x steps from 0.5x. For example, 57 becomes 5, then 50, then
                    // 50 / 100 + 0.5 = 1.0x.
                    val value = (progress.toFloat() / 10).toInt() * 10 / 100f + 0.5F
                    // Saves on every changed tick during a drag, so the last position reached is
                    // what stays stored.
                    this@PlayerSettingsActivity.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putFloat("played_speed", value).apply()
                    playedSpeedText.text = "${getString(R.string.default_player_speed)}: ${value}x"
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The toast appears once, when the finger lifts, rather than on each progress
                // tick.
                Toast.makeText(this@PlayerSettingsActivity, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }

        })
    }

}
