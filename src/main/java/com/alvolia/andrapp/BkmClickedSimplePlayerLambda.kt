/*
 * A dialog callback that builds a BookmarkSimplePlayer on the dialog's context. It passes that
 * player the bookmark's slug and the activity's media controller, then cancels the dialog given to
 * invoke.
 */
package com.alvolia.andrapp

import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import com.alvolia.andrapp.support.BookmarkSimplePlayer
import kotlin.jvm.internal.Lambda

internal class BkmClickedSimplePlayerLambda(val dialog: MaterialDialog, val activity: BookmarksBookActivity, val bookmark: Bookmark) : Lambda<Unit>(1), Function1<MaterialDialog, Unit> {
    override fun invoke(it: MaterialDialog) {
        BookmarkSimplePlayer(dialog.context).run(bookmark.slug, activity.mMediaController, true, true)
        it.cancel()
    }
}
