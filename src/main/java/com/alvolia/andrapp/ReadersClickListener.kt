/*
 * Shows a list dialog of the book's reader names when the view is clicked. Picking a name opens
 * AuthorOrReaderActivity with type "reader" and that reader's id. A null or empty reader list only
 * shows a short no-network toast.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.alvolia.andrapp.objects.books.Book

internal class ReadersClickListener(private val bookActivity: BookActivity, private val book: Book) : View.OnClickListener {

  override fun onClick(v: View) {
    if (book.readersid != null && !book.readersid.isEmpty()) {
      val readersNames = ArrayList<String>()
      book.readersid.map { readersNames.add(it.name) }
      val readersDialog = MaterialDialog(bookActivity)
      readersDialog.title(R.string.readers)
      readersDialog.listItems(items = readersNames) { dialog, _, text ->
        for (reader in book.readersid) {
          if (reader.name == text) {
            val intent = Intent(bookActivity, AuthorOrReaderActivity::class.java)
            intent.putExtra("type", "reader")
            intent.putExtra("id", reader.id)
            bookActivity.startActivity(intent)
            break
          }
        }
        // The dialog is cancelled whether or not any name matched.
        dialog.cancel()
      }
      readersDialog.negativeButton(R.string.close_text) { dialog -> dialog.cancel() }
      readersDialog.show()
    } else {
      Toast.makeText(bookActivity, R.string.no_network, Toast.LENGTH_SHORT).show()
    }
  }
}
