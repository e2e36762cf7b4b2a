/*
 * Button callback that cancels the dialog it receives.
 */
package com.alvolia.andrapp

import com.afollestad.materialdialogs.MaterialDialog

internal object BookActivityCancelDialog : (MaterialDialog) -> Unit {
    override fun invoke(p1: MaterialDialog) {
        p1.cancel()
    }
}
