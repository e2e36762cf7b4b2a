/*
 * Handles the save click of the edit-bookmark dialog. When offline it shows a toast and cancels
 * the dialog. Otherwise it shows the progress bar and sends the new title and description through
 * BookmarksApi on a background thread. The bookmark's id, book, track and position are sent
 * unchanged. Back on the UI thread it hides the bar, then either refreshes the edited row or shows
 * a try-later toast.
 */
package com.alvolia.andrapp

import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.api.BookmarksApi
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import com.alvolia.andrapp.utils.NetworkConn
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

// Send edit to server in another thread
internal class EditBookmarkSaveAction(
    private val activity: BookmarksBookActivity,
    private val oldBkm: Bookmark,
    private val menuBookmarkPosition: Int?
) : Function1<MaterialDialog, Unit> {
    override fun invoke(it: MaterialDialog) {
        // This check runs before the progress bar is shown, so an offline click never leaves the
        // bar visible.
        if (!NetworkConn.isNetworkConnected(activity)) {
            Toast.makeText(
                activity,
                R.string.no_network,
                Toast.LENGTH_SHORT
            ).show()
            it.cancel()
            return
        }

        activity.longOpsBar.visibility = View.VISIBLE

        activity.doAsync(exceptionHandler = null) {
            val api = BookmarksApi(activity)
            // Only the title and description come from the dialog; everything else is copied from
            // oldBkm, so the bookmark keeps its place in the book.
            val bookmark = api.edit(
                oldBkm.id,
                it.view.findViewById<TextInputLayout>(R.id.bkm_title).editText!!.text.toString(),
                it.view.findViewById<TextInputLayout>(R.id.bkm_desc).editText!!.text.toString(),
                oldBkm.book_id,
                oldBkm.track_id,
                oldBkm.position
            )
            // The toasts and view changes below run on the main thread.
            uiThread {
                activity.longOpsBar.visibility = View.GONE
                // A null result from edit is treated as failure and only produces the try-later
                // toast.
                if (bookmark != null) {
                    Toast.makeText(
                        activity,
                        R.string.bookmark_edited,
                        Toast.LENGTH_SHORT
                    ).show()

                    // okhttp cache flusher
                    File("${activity.cacheDir}/okhttp").deleteRecursively()
                    // The okhttp cache directory is deleted before this refresh, so later requests
                    // cannot reuse cached responses.
                    activity.updateBookmarks()
                    // Replaces the item at the row whose menu was opened; the caller must supply a
                    // non-null menuBookmarkPosition.
                    activity.adapter.updateBookmark(menuBookmarkPosition!!, bookmark)
                    // Throws if the position is null, though updateBookmark above already asserted
                    // it.
                    activity.recyclerView.adapter!!.notifyItemChanged(menuBookmarkPosition!!)
                } else {
                    Toast.makeText(
                        activity,
                        R.string.wrong_try_later,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
