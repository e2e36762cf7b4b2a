/*
 * Handles a tap on the "my books" switch of a book screen and decides between refusing, asking to
 * remove, or adding the book. The checks run in a fixed order: no network, then the
 * subscriber-only rule, then the free-tier limit, then removal for a book already saved
 * (`from_db`), and only then adding through `activity.addToMyBooks()`. Removal calls the user API
 * on a background thread and then, on the UI thread, clears local records and resets the `Book`
 * and `BookActivity` flags. Each dialog opened here is also stored in `activity.dialogs`.
 */
package com.alvolia.andrapp

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MyBooksClickListener(
        private val activity: BookActivity,
        private val book: Book,
        private val myBookSwitcher: TextView):View.OnClickListener{
    override fun onClick(v: View) {
        // A status of "unknown" counts as offline, and nothing else runs.
        if (NetworkConn.netStatus(activity) == "unknown") {
            var noNetMess = activity.getString(R.string.no_network)
            Toast.makeText(activity, noNetMess, Toast.LENGTH_SHORT).show()
        } else {
            // `&&` binds tighter than `||`, so this reads as (no billing, subscriber book, not
            // saved) or (billing with a lite subscription, subscriber book). A free user with a
            // saved subscriber book skips this refusal so that it can still be removed, but a lite
            // subscriber is refused even for a saved one.
            if (!activity.is_billing && book.for_subscribers && !book.from_db || activity.is_billing && BillingOps(activity).isLiteSubs() && book.for_subscribers) {
                var dialog = MaterialDialog(activity)
                        .message(R.string.newbooks_only_for_subs)
                        .positiveButton(R.string.profile_subscriptions) {
                            activity.startActivity(Intent(activity, SubsListActivity::class.java))
                        }
                        .negativeButton(R.string.no)
                dialog.show()
                activity.dialogs.add(dialog)
            } else {
                // Free users may keep at most 3 books in "my books"
                if (!activity.is_billing && BooksBDHelper(activity).count() >= 3 && !book.from_db) {
                    // With 3 saved books, `count()` is 3 and a fourth add is refused. The
                    // `!book.from_db` check lets a saved book fall through to removal even when
                    // the limit is reached.
                    var dialog = MaterialDialog(activity)
                            .message(R.string.max_3_mybooks_in_free)
                            .positiveButton(R.string.profile_subscriptions) {
                                activity.startActivity(Intent(activity, SubsListActivity::class.java))
                            }
                            .negativeButton(R.string.no)
                    dialog.show()
                    activity.dialogs.add(dialog)
                } else {
                    // Removing a saved book needs confirmation before anything changes.
                    if (book.from_db) {
                        var dialog = MaterialDialog(activity)
                                    .message(R.string.agree_to_remove_in_my_books)
                                    .positiveButton(R.string.yes) {
                                        activity.longOpsProgressBar.visibility = View.VISIBLE
                                        // The server call runs off the main thread, and all local
                                        // cleanup waits on the UI thread until it returns.
                                        it.doAsync {
                                            activity.userApi.delBookToMustListen(book.id)
                                            uiThread {
                                                UserSyncProcessing(activity).deleteFromMyBooks(book.id)
                                                myBookSwitcher.setText(R.string.add_to_my_books)
                                                myBookSwitcher.setTextColor(activity.resources.getColor(R.color.blue_link))
                                                // These flags are set before `invalidateOptionsMenu`
                                                // and `buildActivity` run, so any reads of them
                                                // there see the book as no longer saved, downloaded
                                                // or queued.
                                                book.from_db = false
                                                activity.is_book_downloaded = false
                                                activity.is_in_download_queue = 0
                                                activity.invalidateOptionsMenu()
                                                activity.buildActivity()
                                                // The lookup is nullable, so a layout without this
                                                // indicator is skipped instead of failing.
                                                val downloadedIndicator: TextView? = activity.findViewById(R.id.downloadedIndicator)
                                                downloadedIndicator?.visibility = View.GONE
                                                activity.longOpsProgressBar.visibility = View.GONE

                                                // The downloaded-books preference is keyed by the
                                                // book id as a string, so this drops only this
                                                // book's entry.
                                                val sharedPrefs = activity.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
                                                sharedPrefs.edit().remove(book.id.toString()).apply()
                                                var message = book.title + " " + activity.getString(R.string.removed_from_my_books)
                                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                    .negativeButton(R.string.no)
                        dialog.show()
                        activity.dialogs.add(dialog)
                    } else {
                        if (!book.from_db) {
                            // Reached only for a book not yet saved, after every refusal check has
                            // passed.
                            activity.addToMyBooks()
                        }
                    }
                }
            }
        }
    }
}
