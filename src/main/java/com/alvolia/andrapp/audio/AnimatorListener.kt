/*
 * When an animation ends, hides the given view with GONE for type "hide" or makes it VISIBLE for
 * type "show"; any other type string leaves visibility unchanged.
 */
package com.alvolia.andrapp.audio

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class AnimatorListener(private val view: View, private val type: String) :
    AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
        super.onAnimationEnd(animation, isReverse)
        if (type == "hide")
            view.visibility = View.GONE
        if (type == "show")
            view.visibility = View.VISIBLE
    }
}
