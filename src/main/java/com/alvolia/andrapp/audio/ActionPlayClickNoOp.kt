/*
 * Click listener whose onClick does nothing, so any view given it ignores clicks.
 */
package com.alvolia.andrapp.audio

import android.view.View

object ActionPlayClickNoOp: View.OnClickListener {
    override fun onClick(view: View?) {
        //No operation
    }
}
