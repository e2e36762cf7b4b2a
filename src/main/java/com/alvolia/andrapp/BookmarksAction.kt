/*
 * Fetches the bookmarks saved for the current book and shows them in a bottom-sheet list, or a
 * short toast when there are none. It runs as the body of an Anko async block, so the request
 * happens on the calling background thread. Only the dialog work is posted to the UI thread.
 */
package com.alvolia.andrapp

import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.customListAdapter
import com.alvolia.andrapp.adapters.BookmarksAdapter
import com.alvolia.andrapp.api.UserApi
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class BookmarksAction(private val activity: BookActivity): (AnkoAsyncContext<BookActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<BookActivity>) {
        // Sends the book id as the for_book filter so that only this book's bookmarks come back.
        val bookmarks  = UserApi(activity).getBookmarks(mapOf("for_book" to activity.book_id.toString()))
        context.uiThread {
            // A null response and an empty data list both fall through to the toast.
            if (bookmarks != null && bookmarks.data.isNotEmpty()) {
                val dialog = MaterialDialog(activity, BottomSheet())
                dialog.title(R.string.bookmark_all_list)
                val adapter = BookmarksAdapter(
                    dialog.context,
                    bookmarks.data,
                    { activity.bookmarkClicked(dialog.context, it) },
                    bookmarks.total,
                    dialog,
                    true
                )
                adapter.setLongOpsProgress(activity.longOpsProgressBar)
                dialog.customListAdapter(adapter)
                dialog.negativeButton(R.string.close_text)
                activity.bookmarksList = dialog

                dialog.show()
            } else {
                val toast = Toast.makeText(activity, R.string.bookmark_no_message, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

}
