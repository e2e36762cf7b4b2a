/*
 * Starts or resumes book playback from Anko's background context. It refreshes the downloaded flag
 * from shared preferences. If the device is online or the book is downloaded, it loads the saved
 * position and, through a ready media session, pauses any playing track and then plays either the
 * first track or the saved track. Otherwise a toast reports that there is no connection.
 */
package com.alvolia.andrapp

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.alvolia.andrapp.objects.books.Track
import com.alvolia.andrapp.utils.NetworkConn

import java.util.ArrayList

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Runs in Anko's background context and always ends by posting StartListenUiAction to the UI
 * thread.
 */
internal class PlayFromStartListenTask(
    val activity: BookActivity,
    val tracks: ArrayList<Track>,
    val startListenBtn: Button
) : Function1<AnkoAsyncContext<BookActivity>, Unit> {
    override fun invoke(ctx: AnkoAsyncContext<BookActivity>) {
        // Keyed by the book id as a string; a book never recorded defaults to not downloaded.
        activity.is_book_downloaded = activity.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
            .getBoolean(activity.book_id.toString(), false)
        if (NetworkConn.isNetworkConnected(activity) || activity.is_book_downloaded) {
            // Loads the saved position into activity.position; when it stays null, playback begins
            // from the first track's id.
            activity.getBookPosition()
            try {
                if (activity.mMediaController != null && activity.mMediaController!!.isSessionReady) {
                    // a track that is playing is paused first
                    if (activity.mMediaController!!.playbackState != null && activity.mMediaController!!.playbackState!!.state == PlaybackStateCompat.STATE_PLAYING)
                        activity.mMediaController!!.transportControls.pause()

                    if (activity.position == null) {
                        activity.mMediaController!!.transportControls.playFromMediaId(tracks[0].id.toString(), null)
                        activity.mMediaController!!.transportControls.play()
                    } else {
                        // Resume from the saved position, rewound by 5 seconds
                        activity.mMediaController!!.transportControls.playFromMediaId(activity.position!!.track_id.toString(), null)
                        // The saved position is in seconds: a stored 65 seeks to (65 - 5) * 1000 =
                        // 60000 ms within the saved track.
                        activity.mMediaController!!.transportControls.seekTo(((activity.position!!.position - 5) * 1000).toLong())
                        activity.mMediaController!!.transportControls.play()
                    }
                }
            } catch (e: IllegalStateException) {
                // A controller IllegalStateException is swallowed after the progress bar is
                // hidden, and the UI action below still runs.
                activity.longOpsProgressBar.visibility = View.GONE
            }
        }

        // Negation of the earlier condition, with connectivity queried again instead of reusing
        // the first result.
        if (!NetworkConn.isNetworkConnected(activity) && !activity.is_book_downloaded) {
            val msg = activity.getString(R.string.no_connection_no_book_offline_message)
            ctx.uiThread {
                val toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT)
                toast.show()
                activity.longOpsProgressBar.visibility = View.GONE
            }
        }

        ctx.uiThread(StartListenUiAction(this))
    }
}
