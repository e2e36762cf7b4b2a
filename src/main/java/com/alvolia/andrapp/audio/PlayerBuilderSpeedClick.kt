/*
 * Shows a single-choice list of playback speeds, sends the chosen value to the media session as
 * SET_PLAYBACK_SPEED and updates the speed label right away.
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

internal class PlayerBuilderSpeedClick(private val context: Context, private val controller: MediaControllerCompat, private val playedSpeedText: Ref.ObjectRef<*>) : View.OnClickListener {

    override fun onClick(view: View?) {
        MaterialDialog(context).show {
            title(R.string.playback_speed)
            val speeds = context.resources.getStringArray(R.array.playback_speed)
            listItemsSingleChoice(items = speeds.toMutableList()) { _, _, text ->
                val speed = Bundle()
                // The item text is parsed for the command and trimmed for the label, so an item
                // "1.5x speed" sends 1.5f and shows "1.5x"; an item without the "x speed" suffix
                // would not parse as a float.
                speed.putFloat("speed", text.toString().replace("x speed", "").toFloat())
                controller.sendCommand("SET_PLAYBACK_SPEED", speed, null)
                (playedSpeedText.element as TextView).text = text.toString().replace(" speed", "")
            }
        }
    }

}
