/*
 * Dialog callback for one bookmark. It moves the playback commands off the UI thread into
 * BookmarkPlaybackLambda, which reads the builder and the bookmark from this object.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import org.jetbrains.anko.doAsync

class BookmarkPlayClick (
    private val dialog: MaterialDialog,
    val builder: PlayerBuilder,
    val bookmark: Bookmark,
    private val context: Context
) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        dialog.doAsync(
            task = BookmarkPlaybackLambda(this)
        )
    }
}
