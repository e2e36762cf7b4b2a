/*
 * Runs on the UI thread after the book-size lookup. With a size, it asks the user to confirm the
 * download and shows the size in megabytes. On confirmation it either adds the book to the user's
 * books or, if a stored record already exists, queues and starts the download and refreshes the
 * screen. With no size, it shows the no-network message.
 */
package com.alvolia.andrapp

import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.database.helpers.BooksBDHelper

internal class BookActivityBookSizeUi(
    val outer: BookActivityLoadBookSize,
    val bookSize: Long?
) : (BookActivity) -> Unit {

    override fun invoke(it: BookActivity) {
        if (bookSize != null) {
            MaterialDialog(outer.activity).apply {
                message(
                    text = String.format(
                        outer.activity.getString(R.string.download_message),
                        (bookSize / (1048576)).toInt()
                    )
                )
                title(res = R.string.download_title)
                positiveButton(res = R.string.yes) {
                    val book = BooksBDHelper(outer.activity).read(outer.activity.book_id)
                    // The two checks below are exclusive because the record is read once. A
                    // missing record goes through addToMyBooks(true) instead of the download path.
                    if (book == null) {
                        outer.activity.addToMyBooks(true)
                    }
                    if (book != null) {
                        BooksBDHelper(outer.activity).setDownload(outer.activity.book_id)
                        outer.activity.startDownload()
                        outer.activity.longOpsProgressBar.visibility = View.GONE
                        outer.activity.invalidateOptionsMenu()
                        outer.activity.buildActivity()
                        Toast.makeText(
                            outer.activity,
                            outer.activity.getString(R.string.add_to_queue),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                negativeButton(res = R.string.no)
            }.also {
                // The dialog is shown, and recorded in the activity's dialogs list, only while the
                // activity is neither finishing nor destroyed.
                if (!outer.activity.isFinishing && !outer.activity.isDestroyed) {
                    it.show()
                    outer.activity.dialogs.add(it)
                }
            }
        } else {
            Toast.makeText(
                outer.activity,
                outer.activity.getString(R.string.no_network),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
