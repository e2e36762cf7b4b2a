/*
 * On a player error, shows a try-later message, releases the player, stops the button's loading
 * animation, restores the play icon and background, and clears isDemoPlaying.
 */
package com.alvolia.andrapp

import android.media.MediaPlayer
import android.widget.Toast

class BookActivityPlayDemoError internal constructor(internal val outer: BookActivityPlayDemoClick) : MediaPlayer.OnErrorListener {
    override fun onError(p0: MediaPlayer?, p1: Int, p2: Int): Boolean {
        Toast.makeText(outer.activity, R.string.wrong_try_later, Toast.LENGTH_SHORT).show()
        outer.activity.demoPlayer.release()
        outer.playDemoBtn.revertAnimation()
        outer.playDemoBtn.setCompoundDrawablesWithIntrinsicBounds(outer.activity.getDrawable(R.drawable.ic_play_arrow_white), null, null, null)
        outer.playDemoBtn.setBackgroundResource(R.drawable.btn_demo_shape)
        outer.activity.isDemoPlaying = false
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true
    }
}
