/*
 * Removes the listened mark from the current book. The server call runs on the background thread
 * that invokes this. The local database flag, progress bar, menu and indicators are then updated
 * on the UI thread.
 */
package com.alvolia.andrapp

import android.view.View
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class UnsetListenedAction(private val activity: BookActivity): (AnkoAsyncContext<BookActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<BookActivity>) {
        BooksApi(activity).unsetBookAsListened(activity.book_id)
        context.uiThread {
            ListenedBooksDBHelper(activity).unsetListened(activity.book_id)
            activity.longOpsProgressBar.visibility = View.GONE
            activity.invalidateOptionsMenu()
            activity.indicatorsUpdate()
        }
    }
}
