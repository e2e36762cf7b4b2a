/*
 * Formats seconds as H:MM:SS, with hours neither padded nor wrapped at 24.
 */
package com.alvolia.andrapp.utils

object SecondsToTime {
    fun secsToTime(init_seconds: Long): String {
        return buildTimeFromSeconds(init_seconds)
    }
    private fun buildTimeFromSeconds(init_seconds: Long): String {
        // For example, 3725 gives 1, 2 and 5, producing "1:02:05"; 90000 gives "25:00:00".
        val hours = (init_seconds / 3600).toInt()
        val minutes0 = ((init_seconds / 60) % 60).toInt()
        val minutes =  if(minutes0 < 10) {"0$minutes0"} else {minutes0.toString()}
        val seconds0 = (init_seconds % 60).toInt()
        val seconds = if(seconds0 < 10) {"0$seconds0"} else {seconds0.toString()}
        return "$hours:$minutes:$seconds"
    }
}
