/*
 * Reads boolean user settings by name from "UserSettings"; only "sleep_timer_shake" is looked up,
 * defaulting to false, and any other name returns false.
 */
package com.alvolia.andrapp.utils

import android.content.Context

class GetSettingsVal(private val context: Context) {
    fun getBoolean(name: String): Boolean {
        val sp = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        when (name) {
            "sleep_timer_shake" -> {
                return sp.getBoolean(name, false);
            }
            else -> {
                return false
            }
        }
    }
}
