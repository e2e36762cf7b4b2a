/*
 * Lets the sliding-up panel read a NestedScrollView's scroll position. When sliding up it uses
 * scrollY; otherwise it uses the distance left to the bottom of the first child. Any other view
 * reports 0.
 */
package com.alvolia.andrapp.utils

import android.view.View
import androidx.core.widget.NestedScrollView
import com.sothree.slidinguppanel.ScrollableViewHelper

object NestedScrollableViewHelper : ScrollableViewHelper() {
    override fun getScrollableViewScrollPosition(scrollableView: View, isSlidingUp: Boolean): Int {
        if (scrollableView is NestedScrollView) {
            if (isSlidingUp) {
                return scrollableView.scrollY
            } else {
                val view = scrollableView.getChildAt(0)
                // For example, child bottom 2000, view height 800 and scrollY 1200 give 0, which
                // means the view is scrolled to the end.
                return view.bottom - (scrollableView.height + scrollableView.scrollY)
            }
        } else {
            return 0;
        }
    }
}
