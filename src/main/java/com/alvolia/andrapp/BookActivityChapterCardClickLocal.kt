/*
 * Handles a tap on a chapter card for the book screen. It gates subscriber-only books behind a
 * dialog that links to SubsListActivity. Allowed taps either hand off to the ads manager or call
 * startPlayFromChapter with this card's track. State is read from and written to the owning
 * BookActivity.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.Track
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn

internal class BookActivityChapterCardClickLocal(private val outer: BookActivity, private val book: Book, private val track: Track) :
  View.OnClickListener {

  /**
   * Blocked cases: for_subscribers without billing, or for_subscribers with billing where
   * BillingOps reports a lite subscription. A non-subscriber book always plays.
   */
  override fun onClick(view: View) {
    // Subscriber-only books need a full (non-lite) subscription
    if (!this@BookActivityChapterCardClickLocal.outer.is_billing &&
        this@BookActivityChapterCardClickLocal.book.for_subscribers ||
        this@BookActivityChapterCardClickLocal.outer.is_billing &&
            BillingOps(this@BookActivityChapterCardClickLocal.outer).isLiteSubs() &&
            this@BookActivityChapterCardClickLocal.book.for_subscribers) {


      // The dialog's positive action opens SubsListActivity; "no" just dismisses it.
      val dialog:MaterialDialog = MaterialDialog(outer)
      dialog.message(R.string.newbooks_only_for_subs)
      dialog.positiveButton(R.string.profile_subscriptions){
        this@BookActivityChapterCardClickLocal.outer.startActivity(
          Intent(this@BookActivityChapterCardClickLocal.outer, SubsListActivity::class.java)
        )
      }
      dialog.negativeButton(R.string.no)
      dialog.show()
      // The dialog goes into outer.dialogs, and the progress bar is hidden because nothing loads
      // on this path.
      this@BookActivityChapterCardClickLocal.outer.dialogs.add(dialog)
      this@BookActivityChapterCardClickLocal.outer.longOpsProgressBar.visibility = View.GONE
    } else {
      // The bar stays visible until playback or the ad flow takes over.
      this@BookActivityChapterCardClickLocal.outer.longOpsProgressBar.visibility = View.VISIBLE

      // An ad is shown only when the device is online, adsManager.isInit is true and
      // isNeedPlayBookAds() agrees.
      if (NetworkConn.isNetworkConnected(this@BookActivityChapterCardClickLocal.outer) &&
          this@BookActivityChapterCardClickLocal.outer.adsManager.isInit &&
          this@BookActivityChapterCardClickLocal.outer.adsManager.isNeedPlayBookAds()) {
        this@BookActivityChapterCardClickLocal.outer.adsManager.setPlayBookAds(
            this@BookActivityChapterCardClickLocal.outer.longOpsProgressBar)
      } else {
        // The no-ad path starts playback straight from the tapped track.
        this@BookActivityChapterCardClickLocal.outer.startPlayFromChapter(this@BookActivityChapterCardClickLocal.track)
      }
    }
  }
}
