/*
 * Loads the data for the book screen on a background thread, writing results into fields of the
 * given BookActivity for setContent to read. It settles the downloaded and billing flags, picks
 * the book from BooksApi or the local BookModel depending on connectivity, and loads tracks. It
 * then fills the UI and stops the loading indicators on the main thread.
 */
package com.alvolia.andrapp

import android.content.Context
import android.content.Intent
import android.view.View
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.DownloadBooksInfo
import com.alvolia.andrapp.utils.NetworkConn
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class BookActivityBuildAsync(private val outer: BookActivity, private val bookDb: BookModel?) :
  Function1<AnkoAsyncContext<BookActivity>, Unit> {

  override operator fun invoke(ctx: AnkoAsyncContext<BookActivity>) {
    // The flag lives in the DownloadedBooks preferences under the book id as a string; a missing
    // key reads as false.
    outer.is_book_downloaded =
        outer.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(outer.book_id.toString(), false)
    outer.is_billing = BillingOps(outer).check()
    // A downloaded book is dropped without billing: the flag is cleared and
    // DownloadBooksInfo.removeBook is called.
    if (!outer.is_billing && outer.is_book_downloaded) {
      outer.is_book_downloaded = false
      DownloadBooksInfo.removeBook(outer, outer.book_id)
    }

    // No local copy, or online: the book and user rating come from BooksApi. Offline with a local
    // copy: the stored model is used instead.
    if (bookDb == null || NetworkConn.isNetworkConnected(outer)) {
      outer.book = BooksApi(outer).getBook(outer.book_id)
      outer.userRate = BooksApi(outer).getBookUserRating(outer.book_id)
    }
    if (bookDb != null && !NetworkConn.isNetworkConnected(outer)) {
      outer.book = bookDb.toDataObject()
      outer.is_in_download_queue = bookDb.download_enable
    }
    // Whenever a local copy exists and a book was obtained by either path, it is marked from_db
    // and the queue flag is taken from the local model.
    if ((bookDb != null && outer.book != null)) {
      if (outer.book != null) {
        outer.book!!.from_db = true
      }
      outer.is_in_download_queue = bookDb.download_enable
    }
    val tracks = outer.getTracks(outer.book_id)
    ctx.uiThread {
      // A for_patreon book opens BasicActivity and finishes for any subs_id other than patreon or
      // admins. setContent below still runs afterwards.
      if (outer.book != null && outer.book!!.for_patreon && (outer.subs_id != "patreon" && outer.subs_id != "admins")) {
        outer.startActivity(Intent(outer, BasicActivity::class.java))
        outer.finish()
      }
      outer.setContent(outer.book, tracks)
      outer.longOpsProgressBar.visibility = View.GONE
      outer.bookContent.visibility = View.VISIBLE
      outer.swipeToRefresh.isRefreshing = false
      if (outer.onboardLerning != null) {
        outer.onboardLerning!!.run("book_activity")
      }
    }
  }
}
