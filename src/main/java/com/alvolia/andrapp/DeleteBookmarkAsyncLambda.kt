/*
 * The background body of a bookmark deletion. It calls the delete API off the UI thread, then on
 * the UI thread removes cached HTTP responses, reloads bookmarks, drops the entry from the adapter
 * and hides the progress bar.
 */
package com.alvolia.andrapp

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.api.BookmarksApi
import java.io.File
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DeleteBookmarkAsyncLambda(val parent: DeleteBookmarkConfirmAction) : Lambda<Unit>(1), Function1<AnkoAsyncContext<MaterialDialog>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<MaterialDialog>) {

        // The parent's menuBookmarkId and menuBookmarkPosition must be set before this runs, or
        // the !! throws.
        BookmarksApi(parent.activity).delete(parent.menuBookmarkId!!)

        receiver.uiThread {

            // Removing the okhttp folder under the cache directory discards cached responses
            // before updateBookmarks runs.
            val cacheDir = "${parent.dialog.context.cacheDir}/okhttp"
            File(cacheDir).deleteRecursively()

            parent.activity.updateBookmarks()

            parent.activity.adapter.deleteBookmark(parent.menuBookmarkPosition!!)
            parent.activity.recyclerView.adapter!!.notifyDataSetChanged()

            parent.activity.longOpsBar.visibility = View.GONE
        }

    }
}
