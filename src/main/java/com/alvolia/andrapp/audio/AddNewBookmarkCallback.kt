/*
 * Runs on the UI thread after a bookmark is stored: it shows a confirmation notification, resets
 * the service's bookmarkAddFails counter to 0, and broadcasts UPDATE_BOOKMARKS_LIST carrying the
 * bookmark's book_id.
 */
package com.alvolia.andrapp.audio

import android.content.Intent
import com.alvolia.andrapp.BookmarksBookActivity
import com.alvolia.andrapp.R

internal class AddNewBookmarkCallback(private val outer: AddNewBookmarkAction) : (MediaPlaybackService) -> Unit {
    override fun invoke(playbackService: MediaPlaybackService) {
        outer.service.showInfoNotif(outer.service.resources.getString(R.string.bookmark_added))
        outer.service.bookmarkAddFails = 0
        val updBookmarkslist = Intent(BookmarksBookActivity().UPDATE_BOOKMARKS_LIST)
        updBookmarkslist.putExtra("book_id", outer.bkmBookId)
        outer.service.sendBroadcast(updBookmarkslist)
    }
}
