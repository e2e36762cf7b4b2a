/*
 * Handles a tap on a chapter card: it either shows a subscription prompt or starts playback from
 * the chosen track, possibly after an ad. The prompt state and the progress bar are shared with
 * BookActivity, along with its dialogs list and adsManager.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.Track
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn

internal class BookActivityChapterCardClick(
    private val outer: BookActivity, private val book: Book, private val track: Track) :
    View.OnClickListener {

    /**
     * Since && binds tighter than ||, for_subscribers books are blocked with no billing, or with
     * billing plus a lite subscription. For example, is_billing true and isLiteSubs true blocks,
     * while is_billing true and isLiteSubs false plays.
     */
    override fun onClick(view: View) {
        // Subscriber-only books need a full (non-lite) subscription
        if (!this@BookActivityChapterCardClick.outer.is_billing &&
            this@BookActivityChapterCardClick.book.for_subscribers ||
            this@BookActivityChapterCardClick.outer.is_billing &&
            BillingOps(this@BookActivityChapterCardClick.outer).isLiteSubs() &&
            this@BookActivityChapterCardClick.book.for_subscribers) {
            // The positive button opens SubsListActivity; the negative button only closes the
            // dialog.
            val dialog:MaterialDialog = MaterialDialog(outer)
            dialog.message(R.string.newbooks_only_for_subs)
            dialog.positiveButton(R.string.profile_subscriptions){
                this@BookActivityChapterCardClick.outer
                    .startActivity(Intent(this@BookActivityChapterCardClick.outer, SubsListActivity::class.java))
            }
            dialog.negativeButton(R.string.no)
            dialog.show()
            // The dialog is kept in outer.dialogs, so the activity holds a reference to it.
            this@BookActivityChapterCardClick.outer.dialogs.add(dialog)
            this@BookActivityChapterCardClick.outer.longOpsProgressBar.visibility = View.GONE
        } else {
            // The progress bar shows while playback or an ad is being prepared.
            this@BookActivityChapterCardClick.outer.longOpsProgressBar.visibility = View.VISIBLE
            // The ad path needs all three: a network connection, an initialised adsManager and
            // isNeedPlayBookAds true. Otherwise playback starts directly.
            if (NetworkConn.isNetworkConnected(this@BookActivityChapterCardClick.outer) &&
                this@BookActivityChapterCardClick.outer.adsManager.isInit &&
                this@BookActivityChapterCardClick.outer.adsManager.isNeedPlayBookAds()) {
                // startPlayFromChapter is not called here; setPlayBookAds is only given the
                // progress bar.
                this@BookActivityChapterCardClick.outer.adsManager
                    .setPlayBookAds(this@BookActivityChapterCardClick.outer.longOpsProgressBar)
                return
            } else {
                this@BookActivityChapterCardClick.outer.startPlayFromChapter(this@BookActivityChapterCardClick.track)
            }
        }
    }
}
