/*
 * Receives remaining-time updates for the sleep timer. On result code 1 with data, it formats the
 * "time" value with SecondsToTime.secsToTime into the timer label, stores it in sleepTimerTime and
 * resets sleepTimerUpdateCounter to 0.
 */
package com.alvolia.andrapp.audio

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.alvolia.andrapp.utils.SecondsToTime

class PlayerBuilderSleepTimerReceiver(private val timer: PlayerBuilder.sleepTimerFun, handler: Handler) : ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode == 1 && resultData != null) {
            val newtime =  resultData.getInt("time")
            timer.sleepTimerText.text = SecondsToTime.secsToTime(newtime.toLong())
            timer.builder.sleepTimerTime = newtime
            timer.builder.sleepTimerUpdateCounter = 0
        }
    }
}
