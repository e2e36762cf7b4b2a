/*
 * A reusable dialog-button callback that cancels whatever dialog it receives.
 */
package com.alvolia.andrapp

import com.afollestad.materialdialogs.MaterialDialog

internal object DismissDialogAction : Function1<MaterialDialog, Unit> {
  override fun invoke(p1: MaterialDialog) {
    p1.cancel()
  }
}
