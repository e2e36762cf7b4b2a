/*
 * Runs when the rating dialog is confirmed. When offline it closes the dialog with a toast and
 * sends nothing. Otherwise it reads the three rating bars, sends them through `RatingsApi` on a
 * background thread, and reports the result on the UI thread, closing the dialog either way. After
 * a successful send it refreshes `activity.userRate` in another background task.
 */
package com.alvolia.andrapp

import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.api.RatingsApi
import com.alvolia.andrapp.utils.NetworkConn
import com.willy.ratingbar.ScaleRatingBar
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RatingDialogSendAction(
        private val dialog: MaterialDialog,
        private val activity: BookActivity,
        private val setRating: TextView):(MaterialDialog) -> Unit{
    override fun invoke(it: MaterialDialog) {
        if (!NetworkConn.isNetworkConnected(activity)) {
            it.cancel()
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show()
        } else {
            dialog.doAsync {
                // Bar values are floats, and `toInt()` truncates them, so 3.5 stars is sent as 3.
                var ratingResult = RatingsApi(activity).setBookRating(activity.book_id,
                                                                      it.view.findViewById<ScaleRatingBar>(R.id.ratingB_book).rating.toInt(),
                                                                      it.view.findViewById<ScaleRatingBar>(R.id.ratingB_author).rating.toInt(),
                                                                      it.view.findViewById<ScaleRatingBar>(R.id.ratingB_reader).rating.toInt())
                uiThread {
                    // `setBookRating` returns a boolean; `false` gets a try-later toast instead of
                    // a label change.
                    if (ratingResult) {
                        it.cancel()
                        Toast.makeText(activity, R.string.rating_book_send_message, Toast.LENGTH_SHORT).show()
                        setRating.setText(activity.getString(R.string.update_book_rating))
                        // Reload the user's rating after it was sent
                        doAsync {
                            // This runs after the toast and the label update, so `userRate` keeps
                            // the old value until the fetch finishes.
                            activity.userRate = BooksApi(activity).getBookUserRating(activity.book_id)
                        }
                    } else {
                        it.cancel()
                        Toast.makeText(activity, R.string.wrong_try_later, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
