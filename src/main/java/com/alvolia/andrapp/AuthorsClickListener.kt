/*
 * Shows a list dialog of the book's author names when the view is clicked. Picking a name opens
 * AuthorOrReaderActivity with type "author" and that author's id. A null or empty author list only
 * shows a short no-network toast.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.alvolia.andrapp.objects.books.Book

internal class AuthorsClickListener(private val bookActivity: BookActivity, private val book: Book) : View.OnClickListener {

  override fun onClick(v: View) {
    if (book.authorsid != null && !book.authorsid.isEmpty()) {
      val authorNames = ArrayList<String>()
      book.authorsid.map { authorNames.add(it.name) }
      val authorsDialog = MaterialDialog(bookActivity)
      authorsDialog.title(R.string.authors)
      authorsDialog.listItems(items = authorNames) { dialog, _, text ->
        for (author in book.authorsid) {
          if (author.name == text) {
            val intent = Intent(bookActivity, AuthorOrReaderActivity::class.java)
            intent.putExtra("type", "author")
            intent.putExtra("id", author.id)
            bookActivity.startActivity(intent)
            break
          }
        }
        // The dialog is cancelled whether or not any name matched.
        dialog.cancel()
      }
      authorsDialog.negativeButton(R.string.close_text) { dialog -> dialog.cancel() }
      authorsDialog.show()
    } else {
      Toast.makeText(bookActivity, R.string.no_network, Toast.LENGTH_SHORT).show()
    }
  }
}
