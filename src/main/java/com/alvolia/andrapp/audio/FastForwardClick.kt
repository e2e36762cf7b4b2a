/*
 * Click listener that sends fast-forward to the media session through the controller's transport
 * controls.
 */
package com.alvolia.andrapp.audio

import android.support.v4.media.session.MediaControllerCompat
import android.view.View

class FastForwardClick (
    private val controller: MediaControllerCompat
) : View.OnClickListener {
    override fun onClick(view: View?) {
        controller.transportControls.fastForward()
    }
}
