/*
 * Plays a bookmark from a dialog callback through the activity's media controller. It does nothing
 * when no controller is attached. Otherwise a background task pauses a playing session, starts the
 * bookmarked track by id, seeks just before the saved position and plays. The dialog passed to
 * invoke is then cancelled on the UI thread.
 */
package com.alvolia.andrapp

import android.support.v4.media.session.PlaybackStateCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class BkmClickedPlayLambda(val dialog: MaterialDialog, val activity: BookmarksBookActivity, val bookmark: Bookmark) : Lambda<Unit>(1), Function1<MaterialDialog, Unit> {
    override fun invoke(it: MaterialDialog) {
        // This check runs only once, before the task starts, but the background block still
        // dereferences the controller with !!.
        if (activity.mMediaController == null) return

        dialog.doAsync {
            if (activity.mMediaController!!.playbackState != null)
            {
                // A playing session is paused before switching tracks.
                if (activity.mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING)
                    activity.mMediaController!!.transportControls.pause()
            }

            activity.mMediaController!!.transportControls.playFromMediaId(bookmark.track_id.toString(), null);
            // Position is treated as seconds and the seek starts five seconds earlier, in
            // milliseconds: a position of 65 seeks to (65 - 5) * 1000 = 60000.
            activity.mMediaController!!.transportControls.seekTo(((bookmark.position-5)*1000).toLong());
            activity.mMediaController!!.transportControls.play();
            uiThread {
                // This cancels the dialog given to invoke, not the dialog field used to launch the
                // task.
                it.cancel()
            }
        }
    }
}
