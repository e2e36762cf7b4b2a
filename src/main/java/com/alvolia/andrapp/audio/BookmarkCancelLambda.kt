/*
 * Runs on the UI thread after bookmark playback is started. It cancels the bookmark list dialog
 * kept on PlayerBuilder, but only if one is stored and still showing.
 */
package com.alvolia.andrapp.audio

import com.afollestad.materialdialogs.MaterialDialog

class BookmarkCancelLambda (
    private val parent: BookmarkPlaybackLambda
): (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        if (parent.parent.builder.bookmarksList != null) {
            if ((parent.parent.builder.bookmarksList as MaterialDialog).isShowing) {
                parent.parent.builder.bookmarksList?.cancel()
            }
        }
    }
}
