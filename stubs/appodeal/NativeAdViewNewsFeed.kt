// Stand-in for the Appodeal ads SDK (not served): the news-feed native ad view, with the title,
// description and call-to-action texts the app styles. No ad ever reaches it.
package com.appodeal.ads.native_ad.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.appodeal.ads.NativeAd

class NativeAdViewNewsFeed @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val titleView = TextView(context)
    val descriptionView = TextView(context)
    val callToActionView = TextView(context)
    private var nativeAd: NativeAd? = null

    init {
        orientation = VERTICAL
        addView(titleView)
        addView(descriptionView)
        addView(callToActionView)
    }

    fun setCallToActionColor(color: Int) {
        callToActionView.setBackgroundColor(color)
    }

    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
    }

    fun unregisterViewForInteraction() {
        nativeAd = null
    }
}
