/*
 * Listens to a sliding-up player panel and swaps a compact player toolbar for a full-size player
 * view, hiding the given app bar while the panel is expanded. Only a drag that ends in COLLAPSED
 * or EXPANDED changes visibility; other state changes leave the views as they were.
 */
package com.alvolia.andrapp.audio

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.alvolia.andrapp.R
import com.google.android.material.appbar.AppBarLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class SlidingUpPanelLIsten(
        private val topBar: AppBarLayout
) : SlidingUpPanelLayout.PanelSlideListener {

    override fun onPanelStateChanged(
            panel: View,
            previousState: SlidingUpPanelLayout.PanelState,
            newState: SlidingUpPanelLayout.PanelState
    ) {
        // Both views are looked up inside the panel on every state change, so each id must exist
        // in the panel layout, or the visibility calls below fail on null.
        val playerToolbar = panel.findViewById<RelativeLayout>(R.id.playerToolbar)
        val playerBig = panel.findViewById<LinearLayout>(R.id.playerBig)
        if (previousState.name == "DRAGGING" && newState.name == "COLLAPSED") {
            topBar.visibility = View.VISIBLE
            playerBig.visibility = View.GONE
            playerToolbar.visibility = View.VISIBLE
        }
        if (previousState.name == "DRAGGING" && newState.name == "EXPANDED") {
            topBar.visibility = View.GONE
            playerToolbar.visibility = View.GONE
            playerBig.visibility = View.VISIBLE
        }
    }

    private var slideoffset = 1f


    override fun onPanelSlide(panel: View?, slideOffset: Float) {
        slideoffset = slideOffset
    }
}
