/*
 * On swipe-to-refresh, rechecks the book's download state off the UI thread, then rebuilds the
 * activity on the UI thread.
 */
package com.alvolia.andrapp

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RefreshListener(private val activity: BookActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        activity.doAsync {
            activity.reCheckDownloadedBook()
            uiThread {
                activity.buildActivity()
            }
        }
    }
}
