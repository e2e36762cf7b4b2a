/*
 * Click listener that pauses playback through the media controller's transport controls on every
 * click.
 */
package com.alvolia.andrapp.audio

import android.support.v4.media.session.MediaControllerCompat
import android.view.View

class PauseClick (
    private val controller: MediaControllerCompat
) : View.OnClickListener {
    override fun onClick(view: View?) {
        controller.transportControls.pause()
    }
}
