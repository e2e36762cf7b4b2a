/*
 * Marks the activity's book as listened through BooksApi in the background, then runs
 * SetListenedCallback on the UI thread after the call returns.
 */
package com.alvolia.andrapp

import com.alvolia.andrapp.api.BooksApi
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class BookActivityMarkListened(private val activity: BookActivity): (AnkoAsyncContext<BookActivity>) -> Unit {

    override fun invoke(p1: AnkoAsyncContext<BookActivity>) {
        BooksApi(activity).setBookAsListened(activity.book_id)
        p1.uiThread(SetListenedCallback(activity))
    }

}
