// Stand-in for tommykw TagView (not served): a wrapping row of tags, one per item, named through
// a DataTransform; a tap on a tag hands its item to the click listener.
package com.github.tommykw.tagview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

interface DataTransform<T> {
    fun transfer(item: T): String
}

class TagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    interface TagClickListener<T> {
        fun onTagClick(tag: T)
    }

    private var clickListener: TagClickListener<Any?>? = null
    private val spacing = dp(6)

    /** Replaces the tags with one per item, labelled by [transform]. */
    fun <T> setTags(items: List<T>, transform: DataTransform<T>) {
        removeAllViews()
        for (item in items) {
            val tag = TextView(context).apply {
                text = transform.transfer(item)
                setPadding(dp(10), dp(4), dp(10), dp(4))
                setBackgroundResource(android.R.drawable.btn_default_small)
                setOnClickListener { clickListener?.onTagClick(item) }
            }
            addView(tag)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> setClickListener(listener: TagClickListener<T>) {
        clickListener = listener as TagClickListener<Any?>
    }

    /** Removes every tag. */
    fun clear() {
        removeAllViews()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        var usedWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            x += child.measuredWidth + spacing
            usedWidth = maxOf(usedWidth, x - spacing)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            x += child.measuredWidth + spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
