// Stand-in for the Appodeal ads SDK (not served): initialising works; an interstitial, when shown,
// is reported shown and then closed (nothing is drawn); no other ad ever loads: asking for or
// caching one ends in the failed-to-load callbacks.
package com.appodeal.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object Appodeal {
    const val INTERSTITIAL = 1
    const val BANNER = 4
    const val BANNER_VIEW = 64
    const val REWARDED_VIDEO = 128
    private const val NATIVE = 512

    private var initializedTypes = 0
    private var noAutoCacheTypes = 0
    private var bannerCallbacks: BannerCallbacks? = null
    private var interstitialCallbacks: InterstitialCallbacks? = null
    private var rewardedVideoCallbacks: RewardedVideoCallbacks? = null
    private var nativeCallbacks: NativeCallbacks? = null
    private val userSettings = UserSettings()

    @JvmStatic
    fun setTesting(testing: Boolean) {
    }

    @JvmStatic
    fun initialize(activity: Activity?, appKey: String, adTypes: Int, consent: Boolean) {
        initializedTypes = initializedTypes or adTypes
        // Types left on auto-cache start loading at once, and so fail at once.
        failToLoad(adTypes and noAutoCacheTypes.inv())
    }

    @JvmStatic
    fun isInitialized(adTypes: Int): Boolean = (initializedTypes and adTypes) == adTypes

    @JvmStatic
    fun setAutoCache(adTypes: Int, autoCache: Boolean) {
        noAutoCacheTypes = if (autoCache) noAutoCacheTypes and adTypes.inv() else noAutoCacheTypes or adTypes
    }

    @JvmStatic
    fun muteVideosIfCallsMuted(mute: Boolean) {
    }

    @JvmStatic
    fun disableLocationPermissionCheck() {
    }

    @JvmStatic
    fun setTriggerOnLoadedOnPrecache(adTypes: Int, trigger: Boolean) {
    }

    @JvmStatic
    fun getUserSettings(context: Context): UserSettings = userSettings

    @JvmStatic
    fun cache(activity: Activity, adTypes: Int) {
        failToLoad(adTypes)
    }

    @JvmStatic
    fun cache(activity: Activity, adTypes: Int, count: Int) {
        failToLoad(adTypes)
    }

    /** No ad is ever loaded. */
    @JvmStatic
    fun isLoaded(adTypes: Int): Boolean = false

    @JvmStatic
    fun show(activity: Activity?, adTypes: Int): Boolean {
        failToLoad(adTypes)
        return false
    }

    @JvmStatic
    fun show(activity: Activity?, adTypes: Int, placement: String): Boolean {
        if ((adTypes and INTERSTITIAL) == 0) return show(activity, adTypes)
        // Later on the main thread, to the callbacks set at that time, as the ad's screen opens
        // and closes.
        Handler(Looper.getMainLooper()).post {
            interstitialCallbacks?.onInterstitialShown()
            interstitialCallbacks?.onInterstitialClosed()
        }
        return true
    }

    @JvmStatic
    fun hide(activity: Activity?, adTypes: Int) {
    }

    @JvmStatic
    fun onResume(activity: Activity, adTypes: Int) {
    }

    @JvmStatic
    fun destroy(adTypes: Int) {
    }

    @JvmStatic
    fun setBannerViewId(id: Int) {
    }

    @JvmStatic
    fun setBannerCallbacks(callbacks: BannerCallbacks?) {
        bannerCallbacks = callbacks
    }

    @JvmStatic
    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks?) {
        interstitialCallbacks = callbacks
    }

    @JvmStatic
    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks?) {
        rewardedVideoCallbacks = callbacks
    }

    @JvmStatic
    fun setNativeCallbacks(callbacks: NativeCallbacks?) {
        nativeCallbacks = callbacks
    }

    /** No native ad is ever loaded. */
    @JvmStatic
    fun getNativeAds(count: Int): List<NativeAd> = emptyList()

    /**
     * Reports a failed load for each asked type, later on the main thread, to the callbacks set at
     * that time.
     */
    private fun failToLoad(adTypes: Int) {
        Handler(Looper.getMainLooper()).post {
            if ((adTypes and (BANNER or BANNER_VIEW)) != 0) bannerCallbacks?.onBannerFailedToLoad()
            if ((adTypes and REWARDED_VIDEO) != 0) rewardedVideoCallbacks?.onRewardedVideoFailedToLoad()
            if ((adTypes and NATIVE) != 0) nativeCallbacks?.onNativeFailedToLoad()
        }
    }
}

class UserSettings internal constructor() {
    var userId: String? = null
        private set

    fun setUserId(userId: String): UserSettings {
        this.userId = userId
        return this
    }
}
