/*
 * Clears the service's focusChangePause flag, then stops playback through the media session
 * controller's transport controls.
 */
package com.alvolia.andrapp.audio

import android.support.v4.media.session.MediaControllerCompat

class AudioFocusChangeRunnable(private val service: MediaPlaybackService) : Runnable {
    override fun run() {
        service.focusChangePause = false
        val controller: MediaControllerCompat = service.mMediaSessionCompat.controller
        controller.transportControls.stop()
    }
}
