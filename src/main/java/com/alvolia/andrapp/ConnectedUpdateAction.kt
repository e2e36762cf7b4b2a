/*
 * Resyncs the player panel with the media session. It asks the session for a fresh position off
 * the UI thread, then redraws the play and pause controls and the seek bar on the UI thread.
 */
package com.alvolia.andrapp

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ConnectedUpdateAction(private val callbacks: BookActivity.mConnectionCallbacks): (AnkoAsyncContext<BookActivity.mConnectionCallbacks>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<BookActivity.mConnectionCallbacks>) {
        // Sent with no extras and no result receiver; each !! here requires mMediaController to be
        // set before this runs.
        callbacks.activity.mMediaController!!.sendCommand("UPD_POSITION", null, null)
        context.uiThread {
            callbacks.activity.playerBuilder.actionPlay(
                callbacks.activity,
                callbacks.activity.slidePanel,
                callbacks.activity.mMediaController!!
            )
            callbacks.activity.playerBuilder.actionPause(
                callbacks.activity,
                callbacks.activity.slidePanel,
                callbacks.activity.mMediaController!!
            )
            callbacks.activity.playerBuilder.updSeekBar(callbacks.activity.mMediaController!!.metadata, callbacks.activity.slidePanel, callbacks.activity.mMediaController!!.playbackState.position)
        }
    }
}
