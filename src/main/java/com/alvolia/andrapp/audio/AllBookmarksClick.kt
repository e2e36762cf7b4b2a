/*
 * Starts loading the current book's bookmarks when the bookmarks button is clicked. With no
 * network it shows a closable dialog and stops. Otherwise it reads the book id from the track
 * metadata and runs AllBookmarksLoad in the background through Anko's doAsync. AllBookmarksLoad
 * then hands its result to AllBookmarksShow.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.view.View
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.R
import com.alvolia.andrapp.utils.NetworkConn
import org.jetbrains.anko.doAsync

class AllBookmarksClick (
    private val button: Button,
    val builder: PlayerBuilder,
    val context: Context,
    private val mediaMetadata: MediaMetadataCompat
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (!NetworkConn.isNetworkConnected(context)) { // if no network
            val dialog = MaterialDialog(context) // init mdt
            dialog.message(R.string.no_network) // add text
            dialog.negativeButton(R.string.close_text) // add close button
            dialog.show() // show updated
            return
        }
        // MediaMetadataCompat.getLong returns 0 when the key is absent, so a track without book_id
        // requests bookmarks for book 0.
        val bookId = mediaMetadata.getLong("book_id") // get book id
        // The button becomes the receiver of the async context, and it is the value the later
        // uiThread callback receives.
        button.doAsync(
            task = AllBookmarksLoad(this, bookId)
        )
    }
}
