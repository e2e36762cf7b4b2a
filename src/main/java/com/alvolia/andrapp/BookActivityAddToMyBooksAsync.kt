/*
 * Adds the current book to the user's books. On Anko's background thread it passes the book id to
 * userApi.addBookToMustListen and to UserSyncProcessing.addToMyBooks. It then switches to the UI
 * thread to update the screen. outer.book must be non-null when invoke runs, because both phases
 * dereference it with !!.
 */
package com.alvolia.andrapp

import android.view.View
import android.widget.Button
import android.widget.Toast
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.support.UserSyncProcessing
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class BookActivityAddToMyBooksAsync constructor(private val outer: BookActivity, private val setDownload: Boolean, private val myBookSwitcher: Button) :
  Function1<AnkoAsyncContext<BookActivity>, Unit> {

  override operator fun invoke(ctx: AnkoAsyncContext<BookActivity>) {
    outer.userApi.addBookToMustListen(outer.book!!.id)
    UserSyncProcessing(outer).addToMyBooks(outer.book!!.id)
    // View changes wait in this block until both calls above have returned.
    ctx.uiThread {
      // If download was requested, the book is flagged in BooksBDHelper before startDownload runs.
      if (setDownload) {
        BooksBDHelper(outer).setDownload(outer.book_id)
        outer.startDownload()
      }
      myBookSwitcher.setText(R.string.remove_from_my_books)
      myBookSwitcher.setTextColor(outer.resources.getColor(R.color.remove_red))
      if (outer.book != null) {
        outer.book!!.from_db = true
      }
      outer.longOpsProgressBar.visibility = View.GONE
      Toast.makeText(outer, outer.book!!.title + " " + outer.getString(R.string.added_in_my_books), Toast.LENGTH_SHORT).show()
      // buildActivity runs last, after from_db is set, so the rebuild sees the book as stored
      // locally.
      outer.buildActivity()
    }
  }
}
