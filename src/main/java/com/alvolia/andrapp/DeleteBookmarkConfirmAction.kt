/*
 * Handles the confirm click of the delete-bookmark dialog: it shows the activity's long-operation
 * bar, then starts DeleteBookmarkAsyncLambda on a background thread, passing itself so the task
 * can read the dialog, activity, bookmark id and position.
 */
package com.alvolia.andrapp

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import org.jetbrains.anko.doAsync

// Show loading progress bar
internal class DeleteBookmarkConfirmAction(
    val dialog: MaterialDialog,
    val activity: BookmarksBookActivity,
    val menuBookmarkId: Long?,
    val menuBookmarkPosition: Int?
) : Function1<MaterialDialog, Unit> {
    override fun invoke(clicked: MaterialDialog) {
        activity.longOpsBar.visibility = View.VISIBLE
        // With a null exceptionHandler, Anko does not report exceptions thrown by the task.
        this.dialog.doAsync(
            exceptionHandler = null,
            task = DeleteBookmarkAsyncLambda(this)
        )
    }
}
