/*
 * Shows Appodeal banner and interstitial ads for one Activity, and skips or removes them whenever
 * BillingOps.check reports an active subscription. init reads the limits from remote config,
 * initializes each ad type once and loads the persisted counters. onActivityResume reloads those
 * counters and may show an interstitial gated by time, while setPlayBookAds shows one gated by a
 * play count. The ad callbacks write the timestamp and counter to the "AppCache" preferences but
 * not to the fields, so the fields catch up only on the next init or resume. Call init before the
 * other methods so the limits and counters are loaded.
 */
package com.alvolia.andrapp.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerCallbacks
import com.appodeal.ads.InterstitialCallbacks
import com.alvolia.andrapp.R
import com.alvolia.andrapp.support.RemoteConfigFB
import java.util.Locale

/**
 * The context is cast to Activity in most ad calls, so passing any other Context fails with a
 * ClassCastException at the first such call.
 */
class AdsManager(private val context: Context) {

    //ads timer by age of activity
    private var BWT_ADS_INTERVAL         : Long = 1800000L //30 min
    /**
     * Number of plays that must be counted before setPlayBookAds shows its interstitial.
     */
    private var PLAY_ADS_COUNTER         : Int = 5

    //ads counters
    private var BWT_ADS_INTERVAL__LAST   : Long = System.currentTimeMillis()
    private var PLAY_ADS_COUNTER__LAST   : Int = 0

    /**
     * Set once an interstitial of that kind is shown, clicked or closed, so a later
     * onInterstitialLoaded does not show it a second time.
     */
    private var bwt_activity_shown       : Boolean = false
    private var play_book_shown          : Boolean = false

    private var testMode                 : Boolean = false

    private var app_key                  : String = ""
    /**
     * Becomes true only after every step of init has run.
     */
    var isInit                           : Boolean = false

    /**
     * Guards against showing the banner twice, once directly in setBannerAds and again from
     * onBannerLoaded.
     */
    private var banner_shown        : Boolean = false


    fun init() {
        Appodeal.setTesting(testMode)

        // The current field value serves as the default, so the hard-coded limits apply when
        // remote config has no value.
        BWT_ADS_INTERVAL = RemoteConfigFB(context).getLong("ads_between_screen_interval", BWT_ADS_INTERVAL)
        PLAY_ADS_COUNTER = RemoteConfigFB(context).getInt("ads_playbook_counter", PLAY_ADS_COUNTER)

        app_key   = context.getString(R.string.appodeal_key)

        // ad type 512
        if(!Appodeal.isInitialized(512)) {

            // getConcent is passed as the last argument of every initialize call here.
            Appodeal.initialize(context as Activity?, app_key, 512, getConcent())
            Appodeal.setAutoCache(512, true)
        }

        if(!Appodeal.isInitialized(Appodeal.BANNER)) {

            Appodeal.initialize(context as Activity?, app_key, Appodeal.BANNER, getConcent())
            Appodeal.setAutoCache(Appodeal.BANNER, true)

        }

        if(!Appodeal.isInitialized(Appodeal.INTERSTITIAL)) {
            // These interstitial settings are applied before the interstitial type is initialized.
            Appodeal.muteVideosIfCallsMuted(true);
            Appodeal.disableLocationPermissionCheck()
            Appodeal.setTriggerOnLoadedOnPrecache(Appodeal.INTERSTITIAL, false)
            Appodeal.initialize(context as Activity?, app_key, Appodeal.INTERSTITIAL, getConcent())
            Appodeal.setAutoCache(Appodeal.INTERSTITIAL, true)

        }

        // A stored 0 means no timestamp exists yet, so the first run stores the current time and
        // the first interstitial waits a full interval.
        BWT_ADS_INTERVAL__LAST = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getLong("btw_activity", 0)

        if(BWT_ADS_INTERVAL__LAST == 0L) {
            BWT_ADS_INTERVAL__LAST = System.currentTimeMillis()
            context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putLong("btw_activity", BWT_ADS_INTERVAL__LAST).apply()

        }

        PLAY_ADS_COUNTER__LAST = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getInt("play_ads_counter", 0)
        isInit  = true



    }

    /**
     * With an active subscription, ads are torn down and nothing else runs; otherwise the counters
     * are reloaded, because the callbacks only update preferences.
     */
    fun onActivityResume() {

        if(BillingOps(context).check()) {
            deInit()
            return
        }

        BWT_ADS_INTERVAL__LAST  = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getLong("btw_activity", System.currentTimeMillis())
        PLAY_ADS_COUNTER__LAST = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getInt("play_ads_counter", 0)

        // Cleared so that a newly loaded interstitial may be shown during this resume.
        bwt_activity_shown      = false

        setBetweenInterstitial()
        Appodeal.onResume((context as Activity), Appodeal.BANNER_VIEW);

    }
    /**
     * Hides and destroys the banner, and destroys type 512 only if it was initialized.
     */
    fun deInit() {
        Appodeal.hide(context as Activity?, Appodeal.BANNER);
        Appodeal.destroy(Appodeal.BANNER);

        if(Appodeal.isInitialized(512)) {
            Appodeal.destroy(512)
        }
    }

    /**
     * True only when the default locale's ISO3 language is "rus" or "ukr".
     */
    fun getConcent() : Boolean {
        return Locale.getDefault().getISO3Language().equals("rus")  || Locale.getDefault().getISO3Language().equals("ukr")

    }

    /**
     * If the banner is not loaded yet, AdsBannerCallbacks.onBannerLoaded shows it when it arrives.
     */
    fun setBannerAds(banner_view_id: Int) {
        Appodeal.setBannerViewId(banner_view_id);
        Appodeal.setBannerCallbacks(AdsBannerCallbacks());
        if (Appodeal.isLoaded(Appodeal.BANNER)) {
            Appodeal.show(context as Activity?, Appodeal.BANNER_VIEW);
            banner_shown = true

        }

    }

    /**
     * With the default 1,800,000 ms interval and a stored stamp T, a resume at T+1,799,999 shows
     * nothing, while one at T+1,800,000 tries to show an interstitial.
     */
    fun setBetweenInterstitial() {
        if(BillingOps(context).check()) return

        if((System.currentTimeMillis() - BWT_ADS_INTERVAL__LAST >= BWT_ADS_INTERVAL)) {

            // The show is tried at once; if nothing is cached yet, onInterstitialLoaded below
            // tries again.
            Appodeal.show((context as Activity?), Appodeal.INTERSTITIAL, "play_book_static");

            // Setting these callbacks replaces any interstitial callbacks set earlier, including
            // those from setPlayBookAds.
            Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                override fun onInterstitialLoaded(isPrecache: Boolean) {
                    if(!bwt_activity_shown) Appodeal.show((context as Activity?), Appodeal.INTERSTITIAL, "play_book_static");

                }
                override fun onInterstitialFailedToLoad() {}
                // Being shown, clicked or closed all restart the interval by storing the current
                // time, then destroy the interstitial.
                override fun onInterstitialShown() {
                    bwt_activity_shown = true
                    context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putLong("btw_activity", System.currentTimeMillis()).apply()
                    Appodeal.destroy(Appodeal.INTERSTITIAL)
                }
                override fun onInterstitialClicked() {
                    bwt_activity_shown = true
                    context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putLong("btw_activity", System.currentTimeMillis()).apply()
                    Appodeal.destroy(Appodeal.INTERSTITIAL)
                }
                override fun onInterstitialClosed() {
                    bwt_activity_shown = true
                    context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putLong("btw_activity", System.currentTimeMillis()).apply()
                    Appodeal.destroy(Appodeal.INTERSTITIAL)

                }
                // An expired interstitial is cached again so a later load callback can show it.
                override fun onInterstitialExpired() {Appodeal.cache(context as Activity, Appodeal.INTERSTITIAL);}
            })

        }

    }

    /**
     * Counting happens here as well: with a limit of 5, calls made at counts 0 through 4 return
     * false and raise the count to 5, and the next call returns true without changing it.
     */
    fun isNeedPlayBookAds() : Boolean {

        if(BillingOps(context).check()) return false

        if(PLAY_ADS_COUNTER__LAST >= PLAY_ADS_COUNTER) {
            return true
        }

            PLAY_ADS_COUNTER__LAST++
            context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putInt("play_ads_counter", PLAY_ADS_COUNTER__LAST).apply()


        return false
    }

    /**
     * Uses the same threshold as isNeedPlayBookAds, so each call below the limit also advances the
     * persisted count.
     */
    fun setPlayBookAds(long_ops_bar: ProgressBar? = null) {
        if(BillingOps(context).check()) return

        if(PLAY_ADS_COUNTER__LAST >= PLAY_ADS_COUNTER) {

                // Cleared before showing so that onInterstitialLoaded can still show this ad if it
                // was not cached yet.
                play_book_shown = false
                Appodeal.show((context as Activity?), Appodeal.INTERSTITIAL, "play_book_video");
                Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                    override fun onInterstitialLoaded(isPrecache: Boolean) {
                        if(!play_book_shown) Appodeal.show((context as Activity?), Appodeal.INTERSTITIAL, "play_book_video");
                    }
                    override fun onInterstitialFailedToLoad() {}
                    override fun onInterstitialShown() {
                        // Hides the optional progress bar and resets the stored play count to 0,
                        // but the field keeps its old value until the next resume reloads it.
                        long_ops_bar?.visibility = View.GONE
                        play_book_shown = true
                        context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putInt("play_ads_counter", 0).apply()
                        Appodeal.destroy(Appodeal.INTERSTITIAL)
                    }
                    override fun onInterstitialClicked() {
                        long_ops_bar?.visibility = View.GONE
                        play_book_shown = true
                        context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putInt("play_ads_counter", 0).apply()
                        Appodeal.destroy(Appodeal.INTERSTITIAL)
                    }
                    override fun onInterstitialClosed() {
                        long_ops_bar?.visibility = View.GONE
                        play_book_shown = true
                        context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putInt("play_ads_counter", 0).apply()
                        Appodeal.destroy(Appodeal.INTERSTITIAL)

                    }
                    override fun onInterstitialExpired() {Appodeal.cache(context as Activity, Appodeal.INTERSTITIAL);}
                })


        } else {
            // Below the limit, the count is raised by one and persisted at once, so it survives
            // restarts.
            PLAY_ADS_COUNTER__LAST++
            context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putInt("play_ads_counter", PLAY_ADS_COUNTER__LAST).apply()


        }
    }

    /**
     * Declared inner so it can read banner_shown and the outer class's context.
     */
    inner class AdsBannerCallbacks : BannerCallbacks {
        override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
            if(!banner_shown) {
                Appodeal.show(this@AdsManager.context as Activity?, Appodeal.BANNER_VIEW);
                banner_shown = true
            }
        }
        override fun onBannerFailedToLoad() {}
        override fun onBannerShown() {}
        override fun onBannerClicked() {}
        override fun onBannerExpired() {}
    }


}
