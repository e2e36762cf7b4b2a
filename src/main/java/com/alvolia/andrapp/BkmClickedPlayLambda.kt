package com.alvolia.andrapp

import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class BkmClickedPlayLambda(val dialog: MaterialDialog, val activity: BookmarksBookActivity, val bookmark: Bookmark) : Lambda<Unit>(1), Function1<MaterialDialog, Unit> {
    override fun invoke(it: MaterialDialog) {
        // Without a controller the dialog stays open and nothing plays.
        if (activity.mMediaController == null) return

        dialog.doAsync {
            if (activity.mMediaController!!.playbackState != null)
            {
                // State 3 is the playing state, so playback is paused before switching tracks.
                if (activity.mMediaController!!.playbackState.state == 3)
                    activity.mMediaController!!.transportControls.pause()
            }

            activity.mMediaController!!.transportControls.playFromMediaId(bookmark.track_id.toString(), null);
            // Seeks five seconds before the saved position, in milliseconds. Position 65 seeks to
            // 60000.
            activity.mMediaController!!.transportControls.seekTo(((bookmark.position-5)*1000).toLong());
            activity.mMediaController!!.transportControls.play();
            uiThread {
                it.cancel()
            }
        }
    }
}
