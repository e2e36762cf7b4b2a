/*
 * Background task that fetches the user's bookmarks for one book. The book id is sent as text
 * under "for_book". The result, which may be null, goes to AllBookmarksShow on the UI thread.
 */
package com.alvolia.andrapp.audio

import android.widget.Button
import com.alvolia.andrapp.api.UserApi
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AllBookmarksLoad (
        val parent: AllBookmarksClick,
        private val bookId: Long
): (AnkoAsyncContext<Button>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<Button>) {

        // Get user bookmarks
        val userApi = UserApi(parent.context) // init api
        val bookmarks = userApi.getBookmarks( // make request
                mapOf("for_book" to bookId.toString())
        )
        // Anko holds the button only weakly, so this callback is dropped if the button has already
        // been collected.
        asyncContext.uiThread(
            AllBookmarksShow(this, bookmarks)
        )
    }
}
