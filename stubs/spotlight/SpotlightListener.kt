// Stand-in for Spotlight (com.wooplr.spotlight, not served): told when the user taps a spotlight.
package com.wooplr.spotlight.utils

interface SpotlightListener {
    fun onUserClicked(usageId: String?)
}
