/*
 * Playback goes through the activity's shared mMediaController transport controls. Controller
 * commands run inside doAsync on the dialog, and the list dismissal runs in a uiThread block
 * afterwards.
 */
package com.alvolia.andrapp

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Called when the dialog's basic-player button is clicked. Switches playback to the bookmarked
 * track and position, then closes the bookmarks list.
 */
internal class BookActivityBookmarkPlayClick(
  private val dialog: MaterialDialog,
  private val activity: BookActivity,
  private val bookmark: Bookmark,
  private val context: Context
) : (MaterialDialog) -> (Unit) {

  override fun invoke(it : MaterialDialog) {
    // With no controller attached, the click has no effect and nothing is scheduled.
    if (this.activity.mMediaController == null) {
      return
    }
    this.dialog.doAsync {
      // Pause is issued only when a playback state exists and it is STATE_PLAYING.
      if ((activity.mMediaController!!.playbackState != null)) {
        if ((activity.mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING)) {
          activity.mMediaController!!.transportControls.pause()
        }
      }
      // The track id is sent as a string media id. The seek below turns seconds into milliseconds:
      // position 125 gives (125 - 5) * 1000 = 120000 ms, and a position under 5 gives a negative
      // value.
      activity.mMediaController!!.transportControls
          .playFromMediaId(bookmark.track_id.toString(), null)
      // Resume five seconds before the bookmarked position
      activity.mMediaController!!.transportControls
          .seekTo(((bookmark.position - 5) * 1000).toLong())
      activity.mMediaController!!.transportControls.play()
      // Dismissing the list touches views, so it runs on the main thread; a null or hidden list is
      // left as is.
      uiThread {
        if ((activity.bookmarksList != null)) {
          if (activity.bookmarksList!!.isShowing) {
            activity.bookmarksList!!.cancel()
            return@uiThread
          }
          return@uiThread
        }
        return@uiThread
      }
    }
  }
}
