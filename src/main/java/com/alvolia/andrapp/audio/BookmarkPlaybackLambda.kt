/*
 * Runs in the background to play a bookmark. It pauses any current playback, loads the bookmark's
 * track by id, seeks near the saved spot and plays. It then closes the bookmark list on the UI
 * thread.
 */
package com.alvolia.andrapp.audio

import android.support.v4.media.session.PlaybackStateCompat
import com.afollestad.materialdialogs.MaterialDialog
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class BookmarkPlaybackLambda (
    val parent: BookmarkPlayClick
): (AnkoAsyncContext<MaterialDialog>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MaterialDialog>) {
        // Do pause if playing
        val playbackState = parent.builder.mediaController.playbackState
        // Pausing first only when the state is playing avoids sending a pause to an idle session.
        if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            parent.builder.mediaController.transportControls.pause()
        }
        parent.builder.mediaController.transportControls
            .playFromMediaId(parent.bookmark.track_id.toString(), null)
        // The position is in seconds. For position 65 the seek target is (65 - 5) * 1000 = 60000
        // ms. A position below 5 gives a negative target.
        parent.builder.mediaController.transportControls
            .seekTo(((parent.bookmark.position - 5) * 1000).toLong()) // Start 5 seconds before the bookmark
        parent.builder.mediaController.transportControls.play()
        asyncContext.uiThread(
            BookmarkCancelLambda(this)
        )
    }
}
