/*
 * Stores a switch's checked state under "swipe_player_notifi" in the activity's "UserSettings"
 * preferences and confirms with a toast, matching the activity's inline switch listeners.
 */
package com.alvolia.andrapp.settings

import android.content.Context
import android.view.View
import android.widget.Switch
import android.widget.Toast

import com.alvolia.andrapp.R

class SwipePlayerNotifiClickListener(
    val playerActivity: PlayerSettingsActivity,
    val swipePlayerNotifiBtn: Switch
): View.OnClickListener {
    override fun onClick(v: View?) {
        // The switch toggles before this listener runs, so the state read here is the new one, and
        // exactly one branch runs.
        if (swipePlayerNotifiBtn.isChecked) {
            playerActivity.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("swipe_player_notifi", true).apply()
            Toast.makeText(playerActivity, playerActivity.resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
        }
        if (!swipePlayerNotifiBtn.isChecked) {
            playerActivity.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("swipe_player_notifi", false).apply()
            Toast.makeText(playerActivity, playerActivity.resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
        }
    }
}
