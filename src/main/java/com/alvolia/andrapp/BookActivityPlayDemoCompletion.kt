/*
 * When the sample ends, releases the player, restores the play icon and background, and clears
 * isDemoPlaying so the next click creates a fresh player.
 */
package com.alvolia.andrapp

import android.media.MediaPlayer

internal class BookActivityPlayDemoCompletion(val outer: BookActivityPlayDemoClick) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(it: MediaPlayer?) {
        outer.activity.demoPlayer.release()
        outer.playDemoBtn.setCompoundDrawablesWithIntrinsicBounds(outer.activity.getDrawable(R.drawable.ic_play_arrow_white), null, null, null)
        outer.playDemoBtn.setBackgroundResource(R.drawable.btn_demo_shape)
        outer.activity.isDemoPlaying = false
    }
}
