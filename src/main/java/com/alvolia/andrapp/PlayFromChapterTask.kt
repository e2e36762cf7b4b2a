/*
 * Runs in an Anko background context and starts playback of one chosen track through
 * BookActivity's media controller, but only when there is network or the book is marked
 * downloaded. Toasts and progress-bar changes are posted to the UI thread.
 */
package com.alvolia.andrapp

import android.app.Activity
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Toast
import com.alvolia.andrapp.objects.books.Track
import com.alvolia.andrapp.utils.NetworkConn
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PlayFromChapterTask(private val bookActivity: BookActivity, private val track: Track) : Function1<AnkoAsyncContext<BookActivity>, Unit> {

  override fun invoke(p1: AnkoAsyncContext<BookActivity>) {
    // Re-reads the downloaded flag, keyed by the book id and defaulting to false, so the checks
    // below use the stored value.
    bookActivity.is_book_downloaded = bookActivity.getSharedPreferences("DownloadedBooks", Activity.MODE_PRIVATE).getBoolean(bookActivity.book_id.toString(), false)

    if (NetworkConn.isNetworkConnected(bookActivity) || bookActivity.is_book_downloaded) {
      val mediaController = bookActivity.mMediaController

      // If something is already playing, the current track id from metadata goes to stateStop and
      // playback is paused before switching tracks.
      if (mediaController!!.playbackState != null && mediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
        val metadata = mediaController!!.metadata
        bookActivity.stateStop(metadata.getLong("track_id"))
        mediaController!!.transportControls.pause()
        mediaController!!.transportControls.playFromMediaId(track.id.toString(), null)
        mediaController!!.transportControls.play()
      } else {
        mediaController!!.transportControls.playFromMediaId(track.id.toString(), null)
        mediaController!!.transportControls.play()
      }

    }

    // Connectivity is queried again here, so this result can differ from the check above.
    if (!NetworkConn.isNetworkConnected(bookActivity) && !bookActivity.is_book_downloaded) {
      val text = bookActivity.getString(R.string.no_connection_no_book_offline_message)
      p1.uiThread {
        Toast.makeText(bookActivity, text, Toast.LENGTH_SHORT).show()
        bookActivity.longOpsProgressBar.visibility = View.GONE
      }
    }

    // Runs on every path, so the progress bar is hidden after playback starts as well.
    p1.uiThread {
      bookActivity.longOpsProgressBar.visibility = View.GONE
    }
  }
}
