/*
 * Marks the current book as listened in the local database, then hides the progress bar and
 * refreshes the menu and indicators.
 */
package com.alvolia.andrapp

import android.view.View
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper

class SetListenedCallback(private val activity: BookActivity): (BookActivity) -> Unit {
    override fun invoke(target: BookActivity) {
        ListenedBooksDBHelper(activity).setListened(activity.book_id)
        activity.longOpsProgressBar.visibility = View.GONE
        activity.invalidateOptionsMenu()
        activity.indicatorsUpdate()
    }
}
