/*
 * Opens a new BookActivity for the tapped alternative, passing its id as the "book_id" extra, then
 * cancels the dialog.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import com.afollestad.materialdialogs.MaterialDialog

internal class BookActivityOtherVersionsItemClick(val dialog: MaterialDialog, val outer: BookActivityOtherVersionsClick) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes book.alternatives directly, so the adapter must list the
        // alternatives in that same order.
        val book_id = outer.book.alternatives[position].id
        outer.activity.startActivity(Intent(outer.activity, BookActivity::class.java).also {
            it.putExtra("book_id", book_id)
        })
        dialog.cancel()
    }

}
