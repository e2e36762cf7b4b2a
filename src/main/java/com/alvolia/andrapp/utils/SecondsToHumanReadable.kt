/*
 * Splits a count of seconds into days, hours, minutes and seconds and fills them into the
 * user_stat_times string resource.
 */
package com.alvolia.andrapp.utils

import android.content.Context
import com.alvolia.andrapp.R
import java.util.concurrent.TimeUnit

object SecondsToHumanReadable {
    fun secsToHumanString(context: Context, seconds: Long): String {
        val days = TimeUnit.SECONDS.toDays(seconds)
        val hours = TimeUnit.SECONDS.toHours(seconds) - 24 * days
        // Each unit subtracts the whole larger units: 90061 seconds gives 1 day, 1 hour, 1 minute
        // and 1 second.
        val minutes = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.SECONDS.toHours(seconds) * 60
        val secs = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.SECONDS.toMinutes(seconds) * 60

        return String.format(context.resources.getString(R.string.user_stat_times),
                days, hours, minutes, secs)
    }
}
