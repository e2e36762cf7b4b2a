/*
 * Opens a rating dialog with a custom layout of three rating bars for book, reader and author.
 * Close cancels the dialog, and send is handled by RatingDialogSendAction with the same dialog and
 * TextView.
 */
package com.alvolia.andrapp

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.willy.ratingbar.ScaleRatingBar

internal class RatingDialogClickListener(val bookActivity: BookActivity, val setRating: TextView) : View.OnClickListener {
  override fun onClick(v: View) {
    val dialog = MaterialDialog(bookActivity)
    dialog.title(R.string.rating_book_modal_title)
    dialog.customView(R.layout.book_rating_modal, scrollable = false)
    dialog.negativeButton(R.string.close_text, click = DismissDialogAction)
    dialog.positiveButton(R.string.send_btn, click = RatingDialogSendAction(dialog, bookActivity, setRating))
    dialog.show()
    // The bars are filled only after show(), and only when the user has rated before. Otherwise
    // they keep the layout's defaults.
    if (bookActivity.userRate != null){
      (dialog.view.findViewById(R.id.ratingB_book) as ScaleRatingBar).rating = bookActivity.userRate?.rating!!.toFloat()
      (dialog.view.findViewById(R.id.ratingB_reader) as ScaleRatingBar).rating = bookActivity.userRate?.rating_reader!!.toFloat()
      (dialog.view.findViewById(R.id.ratingB_author) as ScaleRatingBar).rating = bookActivity.userRate?.rating_author!!.toFloat()
    }
    // Each opened dialog is added to the activity's dialogs list.
    bookActivity.dialogs.add(dialog)
  }
}
