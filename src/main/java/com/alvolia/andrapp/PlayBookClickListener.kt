/*
 * Handles the start-listening button of a book screen. It shows the progress bar first, then
 * refuses subscriber-only books with a subscriptions dialog and hides the bar again. Otherwise it
 * either hands the bar to the ads manager to show an ad or starts playback of the given tracks
 * directly.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.view.View
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.Track
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn

class PlayBookClickListener(
        private val activity: BookActivity,
        private val book: Book,
        private val startListenBtn: Button,
        private val tracks: ArrayList<Track>):View.OnClickListener {

    override fun onClick(v: View) {
        activity.longOpsProgressBar.visibility = View.VISIBLE
        // Same rule as the "my books" switch but without the `from_db` exemption, so a free user
        // cannot play a saved subscriber-only book.
        if (!activity.is_billing && book.for_subscribers || activity.is_billing && BillingOps(activity).isLiteSubs() && book.for_subscribers) {
            val dialog = MaterialDialog(activity)
                    .message(R.string.newbooks_only_for_subs)
                    .positiveButton(R.string.profile_subscriptions) {
                        activity.startActivity(Intent(activity, SubsListActivity::class.java))
                    }
                    .negativeButton(R.string.no)
            dialog.show()
            activity.dialogs.add(dialog)
            // Hidden here because this path returns without starting any further work.
            activity.longOpsProgressBar.visibility = View.GONE
            return
        }
        // An ad needs a connection, an initialised manager and `isNeedPlayBookAds()`; if any one
        // fails, playback starts at once.
        if (NetworkConn.isNetworkConnected(activity) && activity.adsManager.isInit && activity.adsManager.isNeedPlayBookAds()) {
            activity.adsManager.setPlayBookAds(activity.longOpsProgressBar)
        } else {
            activity.startPlayFromStartListen(startListenBtn, tracks)
        }

    }
}
