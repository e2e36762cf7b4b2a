/*
 * Dialog button action that opens SubsListActivity from the given activity.
 */
package com.alvolia.andrapp

import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog

internal class BookActivitySubsListAction(val outer: BookActivity): (MaterialDialog) -> Unit {

    override fun invoke(it: MaterialDialog) {
        outer.startActivity(Intent(outer, SubsListActivity::class.java))
    }

}
