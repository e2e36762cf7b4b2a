/*
 * Settings hub whose rows each open one sub-screen: connections, auto-actions, player, storage and
 * notifications. When BillingOps(this).check() returns false, the mobile ads SDK is initialised
 * and an interstitial is requested. The ad's listener shows the first ad that loads. Once an ad
 * opens, the listener sets interstitialShown and requests another ad. The toolbar and rows are
 * wired whatever the billing result.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alvolia.andrapp.settings.AutoactionsSettingsActivity
import com.alvolia.andrapp.settings.ConnectionSettingsActivity
import com.alvolia.andrapp.settings.NotificationSettingsActivity
import com.alvolia.andrapp.settings.PlayerSettingsActivity
import com.alvolia.andrapp.settings.StorageSettingsActivity
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

class SettingsActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    /**
     * Assigned only when the billing check returns false. Reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Set by the first onAdOpened and never reset in this instance. After that, later loads are
     * kept but not shown.
     */
    private var interstitialShown = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this)
        setContentView(R.layout.activity_settings)

        // A true result from check() skips all ad setup, including SDK initialisation.
        if (!BillingOps(this).check()) {
            MobileAds.initialize(this, getString(R.string.admob))

            mInterstitialAd = InterstitialAd(this).apply {
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                adListener = object: AdListener() {
                    // The first interstitial is shown as soon as it loads, without any user
                    // action.
                    override fun onAdLoaded() {
                        if (!interstitialShown) mInterstitialAd.show()
                    }

                    override fun onAdOpened() {
                        // The next ad is requested as soon as one opens. It stays loaded and is
                        // not shown on this screen.
                        interstitialShown = true
                        mInterstitialAd.loadAd(AdRequest.Builder().build())
                    }
                }
            }

            // This first request starts the load, show and reload cycle, and the listener drives
            // the rest.
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Each row starts its sub-screen without finishing this one, so Back from any of them
        // returns here.
        findViewById<LinearLayout>(R.id.connectionsAndQuality).setOnClickListener{
            startActivity(Intent(this, ConnectionSettingsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.autoOps).setOnClickListener {
            startActivity(Intent(this, AutoactionsSettingsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.playerSettings).setOnClickListener {
            startActivity(Intent(this, PlayerSettingsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.storageSettings).setOnClickListener {
            startActivity(Intent(this, StorageSettingsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.notifySettings).setOnClickListener {
            startActivity(Intent(this, NotificationSettingsActivity::class.java))
        }
    }

    /**
     * Up behaves like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
