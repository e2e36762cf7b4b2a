// Stand-in for AdCircleProgress (not served): a ring that fills with progress out of max, with the
// percentage written in its middle.
package com.app.adprogressbarlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class AdCircleProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var max: Int = 100
        set(value) {
            field = value
            progress = progress
        }

    /** Kept within 0..max. */
    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, max.toFloat())
            invalidate()
        }

    private val stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = Color.LTGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        color = accentColor(context)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = Color.GRAY
    }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= stroke) return
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2
        oval.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2)
        canvas.drawOval(oval, ringPaint)
        if (max > 0) {
            canvas.drawArc(oval, -90f, 360f * progress / max, false, progressPaint)
        }
        textPaint.textSize = size / 4
        val percent = if (max > 0) progress * 100f / max else 0f
        val label = if (percent % 1f == 0f) "${percent.toInt()}%" else String.format("%.1f%%", percent)
        canvas.drawText(label, oval.centerX(), oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    private fun accentColor(context: Context): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) value.data else Color.DKGRAY
    }
}
