// Stand-in for loading-button-android (not served): an ImageButton that shows a spinning circle
// in place of its image between startAnimation() and revertAnimation(), and takes no clicks
// meanwhile.
package br.com.simplepass.loading_button_lib.customViews

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageButton
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

class CircularProgressImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.imageButtonStyle
) : ImageButton(context, attrs, defStyleAttr) {

    private var savedImage: Drawable? = null

    /** True between startAnimation() and revertAnimation(). */
    private var isAnimating = false

    fun startAnimation() {
        if (isAnimating) return
        isAnimating = true
        savedImage = drawable
        isEnabled = false
        setImageDrawable(CircularProgressDrawable(context).apply {
            setStyle(CircularProgressDrawable.DEFAULT)
            start()
        })
    }

    fun revertAnimation() {
        if (!isAnimating) return
        isAnimating = false
        (drawable as? CircularProgressDrawable)?.stop()
        setImageDrawable(savedImage)
        isEnabled = true
    }
}
