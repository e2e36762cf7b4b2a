// Stand-in for Spotlight (com.wooplr.spotlight, not served): dims the screen except a circle round
// the target, writes the heading and sub-heading beside it, and on the user's tap on the target
// marks the usage id as seen, closes, and tells the listener.
package com.wooplr.spotlight

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.wooplr.spotlight.utils.SpotlightListener

class SpotlightView private constructor(private val activity: Activity) : FrameLayout(activity) {

    private var config = SpotlightConfig()
    private lateinit var target: View
    private var usageId: String? = null
    private var listener: SpotlightListener? = null
    private val hole = RectF()
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val heading = TextView(activity)
    private val subHeading = TextView(activity)

    init {
        setWillNotDraw(false)
        isFocusableInTouchMode = true
    }

    class Builder(activity: Activity) {
        private val view = SpotlightView(activity)

        fun setConfiguration(config: SpotlightConfig): Builder {
            view.config = config
            return this
        }

        fun target(target: View): Builder {
            view.target = target
            return this
        }

        fun headingTvText(text: String): Builder {
            view.heading.text = text
            return this
        }

        fun subHeadingTvText(text: String): Builder {
            view.subHeading.text = text
            return this
        }

        fun usageId(usageId: String): Builder {
            view.usageId = usageId
            return this
        }

        fun setListener(listener: SpotlightListener): Builder {
            view.listener = listener
            return this
        }

        /** Puts the spotlight over the activity's window and returns it. */
        fun show(): SpotlightView {
            view.show()
            return view
        }
    }

    /**
     * Unlike Spotlight, which shows nothing when the usage id is already stored as seen, this
     * stub's show() never reads the preferences, so a seen usage id still gets its spotlight every
     * time.
     */
    private fun show() {
        val decor = activity.window.decorView as ViewGroup
        val targetPos = IntArray(2)
        val decorPos = IntArray(2)
        target.getLocationInWindow(targetPos)
        decor.getLocationInWindow(decorPos)
        val cx = targetPos[0] - decorPos[0] + target.width / 2f
        val cy = targetPos[1] - decorPos[1] + target.height / 2f
        val radius = maxOf(target.width, target.height) / 2f + dp(8f)
        hole.set(cx - radius, cy - radius, cx + radius, cy + radius)

        maskPaint.color = config.maskColor
        ringPaint.color = config.lineAndArcColor
        ringPaint.strokeWidth = dp(2f)
        heading.setTextColor(config.headingTvColor)
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.headingTvSize.toFloat())
        subHeading.setTextColor(config.subHeadingTvColor)
        subHeading.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.subHeadingTvSize.toFloat())

        // The texts go below a target in the upper half of the screen, above one in the lower half.
        val texts = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val margin = dp(16f).toInt()
            setPadding(margin, margin, margin, margin)
            addView(heading)
            addView(subHeading)
        }
        val upper = cy < decor.height / 2f
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (upper) {
            params.gravity = Gravity.TOP
            params.topMargin = hole.bottom.toInt()
        } else {
            params.gravity = Gravity.BOTTOM
            params.bottomMargin = (decor.height - hole.top).toInt()
        }
        addView(texts, params)
        texts.alpha = 0f
        texts.animate().alpha(1f).setStartDelay(config.introAnimationDuration).setDuration(config.lineAnimationDuration)

        alpha = 0f
        decor.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        animate().alpha(1f).setDuration(config.introAnimationDuration)
        requestFocus()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawPaint(maskPaint)
        canvas.drawOval(hole, clearPaint)
        canvas.restoreToCount(layer)
        // Only a still ring round the hole is drawn here; Spotlight also draws an animated arc and
        // a line from the target to the texts in lineAndArcColor, timed by lineAnimationDuration,
        // which this stub uses only to fade in the texts.
        canvas.drawOval(hole, ringPaint)
    }

    /** Every touch is taken; a tap on the target (or anywhere, if dismissOnTouch) closes. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (hole.contains(event.x, event.y)) {
                dismiss(config.isPerformClick)
            } else if (config.isDismissOnTouch) {
                dismiss(false)
            }
        }
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && config.isDismissOnBackpress) {
            if (event.action == KeyEvent.ACTION_UP) dismiss(false)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Marks the usage id as seen, removes the spotlight and tells the listener. */
    private fun dismiss(clickTarget: Boolean) {
        if (parent == null) return
        usageId?.let {
            activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(it, true).apply()
        }
        (parent as ViewGroup).removeView(this)
        if (clickTarget) target.performClick()
        listener?.onUserClicked(usageId)
    }

    private fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private companion object {
        /** Where seen usage ids are kept; the app reads it to tell a seen hint. */
        const val PREFERENCES = "spotlight_view_preferences"
    }
}
