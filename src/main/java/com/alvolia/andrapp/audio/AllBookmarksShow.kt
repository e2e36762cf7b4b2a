/*
 * Shows the result of the bookmark request on the UI thread. A null result gives an error toast
 * and an empty list a notice toast. Otherwise the bookmarks fill a bottom-sheet list dialog. That
 * dialog is stored on the shared PlayerBuilder so BookmarkCancelLambda can close it once playback
 * starts. Row taps reach the builder through BookmarkSelectLambda.
 */
package com.alvolia.andrapp.audio

import android.widget.Button
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.customListAdapter
import com.alvolia.andrapp.R
import com.alvolia.andrapp.adapters.BookmarksAdapter
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import com.alvolia.andrapp.objects.bookmarks.Bookmarks

class AllBookmarksShow (
        private val parent: AllBookmarksLoad,
        private val bookmarks: Bookmarks?
): (Button) -> Unit {
    override fun invoke(it: Button) {
        // Null is how the load step reports a failed request, so this check must come before data
        // is read.
        if (bookmarks == null) { // if error
            val toast = Toast.makeText(parent.parent.context,
                    R.string.wrong_try_later, Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        if (bookmarks.data.size == 0) { // if no bookmarks
            val toast = Toast.makeText(parent.parent.context,
                    R.string.bookmark_no_message, Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        // Show bookmarks
        val dialog = MaterialDialog(parent.parent.context, BottomSheet()) // init mdt
        dialog.title(R.string.bookmark_all_list) // add title
        dialog.customListAdapter(
                BookmarksAdapter(
                        parent.parent.context,
                        bookmarks.data,
                        BookmarkSelectLambda(),
                        bookmarks.total,
                        dialog
                )
        ) // add adapter (list of bookmarks)
        dialog.negativeButton(R.string.close_text) // add close button
        // Each opening overwrites the previous reference, so only the latest list can be closed by
        // BookmarkCancelLambda.
        parent.parent.builder.bookmarksList = dialog // add list dialog to globals
        dialog.show() // show updated
    }

    /**
     * Inner class so it can reach the click's context and builder through the parent chain when a
     * row is tapped.
     */
    inner class BookmarkSelectLambda: (Bookmark) -> Unit {
        override fun invoke(bookmark: Bookmark) {
            parent.parent.builder.bookmarkClicked(parent.parent.context, bookmark)
        }
    }
}
