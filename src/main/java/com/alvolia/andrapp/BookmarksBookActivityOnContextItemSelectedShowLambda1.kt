package com.alvolia.andrapp

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import org.jetbrains.anko.doAsync

// Show loading progress bar
internal class BookmarksBookActivityOnContextItemSelectedShowLambda1(
    val thisShow: MaterialDialog,
    val activity: BookmarksBookActivity,
    val menuBookmarkId: Long?,
    val menuBookmarkPosition: Int?
) : Function1<MaterialDialog, Unit> {
    /**
     * The dialog passed in is ignored; the background task runs on the stored dialog and is handed
     * this object.
     */
    override fun invoke(thisShow2: MaterialDialog) {
        activity.longOpsBar.visibility = View.VISIBLE
        this.thisShow.doAsync(
            exceptionHandler = null,
            task = DeleteBookmarkAsyncLambda(this)
        )
    }
}
