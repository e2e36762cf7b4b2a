/*
 * Handles a dialog button that removes the current book's download. It shows the progress bar and
 * clears the database flag and the stored download info in the background. It then updates state,
 * preferences and views on the UI thread.
 */
package com.alvolia.andrapp

import android.content.Context
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.utils.DownloadBooksInfo
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RemoveDownloadAction(private val dialog: MaterialDialog, private val activity: BookActivity): (MaterialDialog) -> Unit {
    override fun invoke(clicked: MaterialDialog) {
        activity.longOpsProgressBar.visibility = View.VISIBLE
        dialog.doAsync {
            BooksBDHelper(activity).unsetDownload(activity.book_id)
            DownloadBooksInfo.removeBook(activity, activity.book_id)
            uiThread {
                activity.is_book_downloaded = false
                // Drops this book's entry, keyed by its id as a string, from the DownloadedBooks
                // preferences; apply writes asynchronously.
                activity.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit().remove(activity.book_id.toString()).apply()
                activity.invalidateOptionsMenu()
                activity.buildActivity()
                activity.findViewById<TextView>(R.id.downloadedIndicator)?.visibility = View.GONE
            }
        }
    }

}
