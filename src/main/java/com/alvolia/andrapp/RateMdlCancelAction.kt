/*
 * Dialog callback that only cancels the dialog it is given.
 */
package com.alvolia.andrapp

import com.afollestad.materialdialogs.MaterialDialog

object RateMdlCancelAction:(MaterialDialog) -> Unit{
    override fun invoke(it: MaterialDialog) {
        it.cancel()
    }
}
