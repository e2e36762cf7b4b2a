package com.alvolia.andrapp

import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Only starts SubsListActivity; the dialog itself is not dismissed here.
 */
internal class BookActivitySubsListAction(val outer: BookActivitySetContent12): (MaterialDialog) -> Unit {

    override fun invoke(it: MaterialDialog) {
        outer.activity.startActivity(Intent(outer.activity, SubsListActivity::class.java))
    }

}
