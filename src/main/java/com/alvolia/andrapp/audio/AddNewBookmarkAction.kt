/*
 * Background task run with an Anko async context: it stores a bookmark through BookmarksApi, then
 * posts AddNewBookmarkCallback to the UI thread. The callback is posted only when add returns
 * without throwing.
 */
package com.alvolia.andrapp.audio

import com.alvolia.andrapp.api.BookmarksApi
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class AddNewBookmarkAction (val service: MediaPlaybackService, private val bkmTitle: String,
                                     val bkmBookId: Long, private val bkmTrackId: Long,
                                     private val bkmPosition: Long) : (AnkoAsyncContext<MediaPlaybackService>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MediaPlaybackService>) {
        BookmarksApi(service).add(bkmTitle, "", bkmBookId, bkmTrackId, bkmPosition)
        asyncContext.uiThread(AddNewBookmarkCallback(this))
    }
}
