/*
 * Click listener that opens BookActivity for the book of the current track. It passes book_id from
 * the media metadata as an extra of the same name. A missing key yields 0.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.view.View
import com.alvolia.andrapp.BookActivity

class CoverViewClickListener (
    private val context: Context,
    private val mediaMetadata: MediaMetadataCompat
): View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(context, BookActivity::class.java)
        val bookId = mediaMetadata.getLong("book_id")
        intent.putExtra("book_id", bookId)
        context.startActivity(intent)
    }
}
