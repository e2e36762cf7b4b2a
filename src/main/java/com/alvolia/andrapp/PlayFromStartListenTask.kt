package com.alvolia.andrapp

import android.content.Context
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
    val book: BookActivity,
    val tracks: ArrayList<Track>,
    val startListenBtn: Button
) : Function1<AnkoAsyncContext<BookActivity>, Unit> {
    override fun invoke(ctx: AnkoAsyncContext<BookActivity>) {
        // Reread on every call, so a download finished since the screen opened is counted. Unknown
        // books default to not downloaded.
        book.is_book_downloaded = book.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
            .getBoolean(book.book_id.toString(), false)
        if (NetworkConn.isNetworkConnected(book) || book.is_book_downloaded) {
            book.getBookPosition()
            try {
                if (book.mMediaController != null && book.mMediaController!!.isSessionReady) {
                    // state 3 means the player is currently playing
                    if (book.mMediaController!!.playbackState != null && book.mMediaController!!.playbackState!!.state == 3)
                        book.mMediaController!!.transportControls.pause()

                    if (book.position == null) {
                        // With no saved position, playback starts at the first track, so tracks
                        // must not be empty here.
                        book.mMediaController!!.transportControls.playFromMediaId(tracks[0].id.toString(), null)
                        book.mMediaController!!.transportControls.play()
                    } else {
                        // Resume from the saved position, rewound by 5 seconds
                        book.mMediaController!!.transportControls.playFromMediaId(book.position!!.track_id.toString(), null)
                        // Converts to milliseconds after the rewind. A saved 65 s seeks to (65 -
                        // 5) * 1000 = 60000 ms.
                        book.mMediaController!!.transportControls.seekTo(((book.position!!.position - 5) * 1000).toLong())
                        book.mMediaController!!.transportControls.play()
                    }
                }
            } catch (e: IllegalStateException) {
                book.longOpsProgressBar.visibility = View.GONE
            }
        }

        // Negation of the check above, with the network queried again.
        if (!NetworkConn.isNetworkConnected(book) && !book.is_book_downloaded) {
            val msg = book.getString(R.string.no_connection_no_book_offline_message)
            ctx.uiThread {
                val toast = Toast.makeText(book, msg, Toast.LENGTH_SHORT)
                toast.show()
                book.longOpsProgressBar.visibility = View.GONE
            }
        }

        ctx.uiThread(StartListenUiAction(this))
    }
}
