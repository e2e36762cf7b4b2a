/*
 * Shows a single-choice list of sleep-timer lengths and forwards the choice to the media session.
 * "off" sends STOP_SLEEP_TIMER, removes the countdown runnable from mHandler and sets the label to
 * the off text. Any other item sends START_SLEEP_TIMER and starts the countdown runnable if none
 * is running. Both branches set sleepTimerUpdateCounter to -1, and PlayerBuilderSleepTimerReceiver
 * sets it back to 0 when a new time arrives.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.alvolia.andrapp.R
import kotlin.jvm.internal.Ref

internal class PlayerBuilderSleepClick(private val builder: PlayerBuilder, private val context: Context, private val controller: MediaControllerCompat, private val sleepTimeText: Ref.ObjectRef<*>) : View.OnClickListener {

    override fun onClick(view: View?) {
        MaterialDialog(context).show {
            title(R.string.sleep_times_title)
            message(R.string.u_can_disable_sleep_timer_shake)
            val times = context.resources.getStringArray(R.array.sleep_timer)
            listItemsSingleChoice(items = times.toMutableList()) { _, _, text ->
                if (text == "off") {
                    controller.sendCommand("STOP_SLEEP_TIMER", null, null)
                    if (builder.sleepTimerRun != null) {
                        // The pending runnable is removed before the field is nulled, so it cannot
                        // fire again; nulling the field also lets a later start post a fresh
                        // runnable.
                        builder.mHandler.removeCallbacks(builder.sleepTimerRun as Runnable)
                        builder.sleepTimerRun = null
                    }
                    (sleepTimeText.element as TextView).text = context.resources.getString(R.string.off_state)
                    builder.sleepTimerUpdateCounter = -1
                }
                if (text != "off") {
                    val newtime = Bundle()
                    // The minute count is taken from the item text, so "45 mins" sends 45 under
                    // "sleep_times".
                    newtime.putInt("sleep_times", text.toString().replace(" mins", "").toInt())
                    controller.sendCommand("START_SLEEP_TIMER", newtime, null)
                    // This null check keeps a second countdown runnable off the handler when the
                    // timer is only being changed.
                    if (builder.sleepTimerRun == null) {
                        builder.sleepTimerRun = builder.sleepTimerFun(sleepTimeText.element as TextView, controller)
                        builder.mHandler.post(builder.sleepTimerRun as Runnable)
                    }
                    builder.sleepTimerUpdateCounter = -1
                }
            }
        }
    }

}
