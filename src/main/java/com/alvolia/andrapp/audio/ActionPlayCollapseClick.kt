/*
 * Click listener that sets the given SlidingUpPanelLayout to its collapsed state on every click,
 * whichever view fired it.
 */
package com.alvolia.andrapp.audio

import android.view.View
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class ActionPlayCollapseClick (private val slide: SlidingUpPanelLayout) : View.OnClickListener {
    override fun onClick(view: View?) {
        slide.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }
}
