/*
 * Fetches the book's size through BooksApi on the background thread, then passes the result, which
 * may be null, to BookActivityBookSizeUi on the UI thread.
 */
package com.alvolia.andrapp

import com.alvolia.andrapp.api.BooksApi
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class BookActivityLoadBookSize(val activity: BookActivity): (AnkoAsyncContext<BookActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<BookActivity>) {
        val bookSize = BooksApi(activity).getBookSize(book_id = activity.book_id)
        p1.uiThread(BookActivityBookSizeUi( outer = this, bookSize = bookSize))
    }
}
