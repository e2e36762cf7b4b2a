/*
 * Click listener that asks the media session to skip to the previous item through the controller's
 * transport controls.
 */
package com.alvolia.andrapp.audio

import android.support.v4.media.session.MediaControllerCompat
import android.view.View

class SkipToPreviousClick (
    private val controller: MediaControllerCompat
) : View.OnClickListener {
    override fun onClick(view: View?) {
        controller.transportControls.skipToPrevious()
    }
}
