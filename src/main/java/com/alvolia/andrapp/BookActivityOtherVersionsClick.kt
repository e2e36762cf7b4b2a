/*
 * Click handler that opens a dialog listing a book's other versions through the given adapter. It
 * hides the filter field of the reused list layout. Tapping a row goes to
 * BookActivityOtherVersionsItemClick, which receives both the dialog and this handler so it can
 * reach the book and the activity.
 */
package com.alvolia.andrapp

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.alvolia.andrapp.adapters.OtherBookVersionsAdapter
import com.alvolia.andrapp.objects.books.Book

internal class BookActivityOtherVersionsClick(
        val adapterOtherBooks: OtherBookVersionsAdapter,
        val activity: BookActivity,
        val book: Book
) : View.OnClickListener {
    override fun onClick(v: View?) {
        MaterialDialog(activity).apply {
            title(R.string.other_versions)
            customView(R.layout.listview_filterable)
            negativeButton(res = R.string.close_text, click = DismissDialogAction)
            // The dialog is shown first, and its custom view is then reached through dialog.view
            // to hide the filter field and attach the adapter and listener.
            show()
        }.also { dialog ->
            dialog.view.findViewById<EditText>(R.id.filterEdit).visibility = View.GONE
            dialog.view.findViewById<ListView>(R.id.listview).apply {
                adapter = adapterOtherBooks
            }.also {
                it.onItemClickListener = BookActivityOtherVersionsItemClick(
                        dialog,
                        this@BookActivityOtherVersionsClick
                )
            }
        }
    }
}
