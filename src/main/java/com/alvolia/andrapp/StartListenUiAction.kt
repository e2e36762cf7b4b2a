/*
 * This UI step for PlayFromStartListenTask relabels its button to "continue listening" and hides
 * the progress bar.
 */
package com.alvolia.andrapp

import android.view.View

internal class StartListenUiAction(private val task: PlayFromStartListenTask) : Function1<BookActivity, Unit> {
  override fun invoke(p1: BookActivity) {
    task.startListenBtn.text = task.activity.getString(R.string.continue_listening)
    task.activity.longOpsProgressBar.visibility = View.GONE
  }
}
