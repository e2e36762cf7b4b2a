package com.alvolia.andrapp.utils

import com.appodeal.ads.BannerCallbacks

/**
 * No-op listener; every banner event is ignored.
 */
object AppoBannerCallbacks : BannerCallbacks {

    override fun onBannerLoaded(p0: Int, p1: Boolean) {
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
