// Stand-in for loading-button-android (not served): a Button that shows a spinning circle in
// place of its text between startAnimation() and revertAnimation(), and takes no clicks meanwhile.
package br.com.simplepass.loading_button_lib.customViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.Button
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

class CircularProgressButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : Button(context, attrs, defStyleAttr) {

    private val progress = CircularProgressDrawable(context).apply {
        setStyle(CircularProgressDrawable.DEFAULT)
        callback = this@CircularProgressButton
    }
    private var savedText: CharSequence? = null

    /** True between startAnimation() and revertAnimation(). */
    private var isAnimating = false

    /**
     * Unlike loading-button-android, which morphs the button into a circle before it spins and
     * morphs it back on revert, this stub keeps the button's shape and size and only swaps its
     * text for a centred spinner.
     */
    fun startAnimation() {
        if (isAnimating) return
        isAnimating = true
        savedText = text
        text = ""
        isEnabled = false
        progress.setColorSchemeColors(currentTextColor)
        progress.start()
        invalidate()
    }

    fun revertAnimation() {
        if (!isAnimating) return
        isAnimating = false
        progress.stop()
        text = savedText
        isEnabled = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isAnimating) {
            val size = minOf(width, height) - paddingTop - paddingBottom
            val left = (width - size) / 2
            val top = (height - size) / 2
            progress.setBounds(left, top, left + size, top + size)
            progress.draw(canvas)
        }
    }

    override fun verifyDrawable(who: Drawable): Boolean = who === progress || super.verifyDrawable(who)
}
