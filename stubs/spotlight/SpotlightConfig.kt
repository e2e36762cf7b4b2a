// Stand-in for Spotlight (com.wooplr.spotlight, not served): the look and dismissal settings of a
// spotlight, as the app sets them.
package com.wooplr.spotlight

import android.graphics.Color

class SpotlightConfig {
    var introAnimationDuration: Long = 400
    var lineAnimationDuration: Long = 400
    var isPerformClick: Boolean = true
    var isDismissOnTouch: Boolean = false
    var isDismissOnBackpress: Boolean = false
    var maskColor: Int = Color.parseColor("#BF000000")
    var lineAndArcColor: Int = Color.WHITE
    var headingTvSize: Int = 22
    var subHeadingTvSize: Int = 16
    internal var headingTvColor: Int = Color.WHITE
    internal var subHeadingTvColor: Int = Color.WHITE

    fun setHeadingTvColor(color: Int) {
        headingTvColor = color
    }

    fun setSubHeadingTvColor(color: Int) {
        subHeadingTvColor = color
    }
}
