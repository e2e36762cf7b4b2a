/*
 * Click listener that sends rewind to the media session through the controller's transport
 * controls on every click.
 */
package com.alvolia.andrapp.audio

import android.support.v4.media.session.MediaControllerCompat
import android.view.View

class RewindClick (
    private val controller: MediaControllerCompat
) : View.OnClickListener {
    override fun onClick(view: View?) {
        controller.transportControls.rewind()
    }
}
