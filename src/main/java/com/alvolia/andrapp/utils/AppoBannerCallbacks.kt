/*
 * Banner callback object whose handlers all do nothing, so registering it leaves banner events
 * unhandled.
 */
package com.alvolia.andrapp.utils

import com.appodeal.ads.BannerCallbacks

object AppoBannerCallbacks : BannerCallbacks {

    override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
    }

    override fun onBannerFailedToLoad() {

    }

    override fun onBannerShown() {

    }

    override fun onBannerExpired() {

    }

    override fun onBannerClicked() {

    }


}
