/*
 * Once preparation finishes, starts playback, switches the button from the loading animation to a
 * stop icon, and sets isDemoPlaying so the next click stops the sample.
 */
package com.alvolia.andrapp

import android.media.MediaPlayer

internal class BookActivityPlayDemoPrepared(val outer: BookActivityPlayDemoClick) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(p0: MediaPlayer?) {
        outer.activity.demoPlayer.start()
        outer.playDemoBtn.apply {
            revertAnimation()
            setCompoundDrawablesWithIntrinsicBounds(outer.activity.getDrawable(R.drawable.ic_stop_white), null, null, null)
            setBackgroundResource(R.drawable.btn_demo_shape)
        }
        outer.activity.isDemoPlaying = true
    }
}
