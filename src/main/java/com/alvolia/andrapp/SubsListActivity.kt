/*
 * Shows the subscription offers screen. onCreate checks the network, sets which promo rows are
 * visible from the billing state and remote config flags, and wires each row to open
 * SubscribeActivity with a "subs_title" extra. It then builds the Play billing client and connects
 * it. When setup succeeds, buildSKUList loads the server's SKU list and current billing on a
 * background thread and narrows the list. It then starts a purchase-history upload through
 * updatePurchasesData, asks Play for SKU details and inflates one row per matched SKU.
 * billingClient must be assigned before either helper runs, which the connect callback ensures.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.os.Bundle
import android.util.ArrayMap
import android.util.Base64
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.alvolia.andrapp.api.ApiRequest
import com.alvolia.andrapp.api.BillingApi
import com.alvolia.andrapp.api.SystemApi
import com.alvolia.andrapp.objects.user.Billing
import com.alvolia.andrapp.support.RemoteConfigFB
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SubsListActivity: AppCompatActivity() {

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    /**
     * Assigned only after the network check passes; it stays visible until the SKU details
     * callback hides it.
     */
    lateinit var longOpsBar: ProgressBar

    /**
     * Container that receives one inflated row per SKU that Play returned details for.
     */
    lateinit var subsContent: LinearLayout
    /**
     * Built in onCreate and used later by buildSKUList and updatePurchasesData, which run only
     * from the successful setup callback.
     */
    lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this)
        setContentView(R.layout.activity_subs_list)

        toolbar = findViewById(R.id.toolbar)
        subsContent = findViewById(R.id.subsListContent)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Without a network the method returns here, so no click listeners are set and no billing
        // client is created. The promo rows keep the visibility they have in the layout.
        if(!NetworkConn.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show()
            return
        }

        // An active subscription whose id is anything but "ads" hides all three promo rows.
        // Otherwise each row is set from its remote config flag; for example, "isSubsPollEnabled"
        // being true hides the survey row.
        if (BillingOps(this).check() && BillingOps(this).getSubscribeId() != "ads") {
            findViewById<LinearLayout>(R.id.subs_video_ad).visibility = View.GONE
            findViewById<LinearLayout>(R.id.subs_pull_survey).visibility = View.GONE
            findViewById<LinearLayout>(R.id.subs_ref).visibility = View.GONE
        } else {
            if(RemoteConfigFB(this).getBoolean("isSubsPollEnabled", false)){
                findViewById<LinearLayout>(R.id.subs_pull_survey).visibility = View.GONE
            }
            // The video and referral rows are only ever set to VISIBLE here, and both flags
            // default to true. When a flag is false, the row keeps its layout visibility.
            if(RemoteConfigFB(this).getBoolean("isSubsAdsVideoEnabled", true)) {
                findViewById<LinearLayout>(R.id.subs_video_ad).visibility = View.VISIBLE
            }
            if(RemoteConfigFB(this).getBoolean("isSubsRefEnabled", true)) {
                findViewById<LinearLayout>(R.id.subs_ref).visibility = View.VISIBLE
            }
        }

        // Each promo row passes a fixed key as "subs_title", while SKU rows pass the SKU id, so
        // SubscribeActivity receives both kinds of value in the same extra.
        findViewById<LinearLayout>(R.id.subs_video_ad).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@SubsListActivity, SubscribeActivity::class.java)
                intent.putExtra("subs_title", "ad_video")

                startActivity(intent)
            }
        })

        findViewById<LinearLayout>(R.id.subs_ref).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@SubsListActivity, SubscribeActivity::class.java)
                intent.putExtra("subs_title", "ref_prog")

                startActivity(intent)
            }
        })

        findViewById<LinearLayout>(R.id.subs_pull_survey).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@SubsListActivity, SubscribeActivity::class.java)
                intent.putExtra("subs_title", "poll_survey")

                startActivity(intent)
            }
        })

        longOpsBar = findViewById(R.id.longOpsBar)
        // Shown while the SKU list and details load.
        longOpsBar.visibility = View.VISIBLE

        billingClient = BillingClient.newBuilder(this).setListener(object: PurchasesUpdatedListener
        {
            override fun onPurchasesUpdated(responseCode:Int, PurchasesList:MutableList<Purchase>?) {
                // A successful update with any purchase, or with BillingOps already reporting a
                // subscription, hides the video ad row.
                if(responseCode == BillingClient.BillingResponse.OK && PurchasesList != null)
                {
                    if(PurchasesList.size>0 || BillingOps(this@SubsListActivity).check()) {
                        findViewById<LinearLayout>(R.id.subs_video_ad).visibility = View.GONE
                    }

                    for (purchase in PurchasesList)
                    {

                    }
                }
                // A user cancel is reported with the generic connection error text.
                if(responseCode == BillingClient.BillingResponse.USER_CANCELED)
                {
                    Toast.makeText(this@SubsListActivity, getString(R.string.connection_error), Toast.LENGTH_SHORT).show()
                }
            }

        }).build()

        //Connect to Google billing
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(responseCode: Int) {
                    // Only an OK setup loads the offers; with any other code the list stays empty
                    // and the progress bar keeps showing.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        buildSKUList()
                    }

                }
                // Only a toast is shown; no reconnect is attempted here.
                override fun onBillingServiceDisconnected() {
                    Toast.makeText(this@SubsListActivity, getString(R.string.connection_error), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Makes the toolbar up arrow act like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun updatePurchasesData(skuList: ArrayList<String>){
        try{
            // Reads the subscription purchase history from Play and mirrors each purchase to the
            // server.
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
                object : PurchaseHistoryResponseListener
                {
                    override fun onPurchaseHistoryResponse(responseCode: Int, purchasesList: MutableList<Purchase>?) {
                        // A null or empty history sends no request.
                        if (purchasesList != null && purchasesList.size > 0) {
                            for(purchase in purchasesList){
                                doAsync {
                                    // Sends one POST per purchase, each on its own background
                                    // task. Base64.DEFAULT wraps long output with line breaks, so
                                    // the server receives the original JSON in that form.
                                    ApiRequest(this@SubsListActivity).sendReq("https://api.example/callbacks/billing/in-app/update", "POST",
                                        mapOf("purchaseToken" to purchase.purchaseToken,
                                            "sku" to purchase.sku,
                                            "data" to Base64.encodeToString(purchase.originalJson.toByteArray(), Base64.DEFAULT)))
                                }
                            }
                        }
                    }
                })
        } catch(err: IllegalArgumentException) {
        }
    }

    private fun buildSKUList(){
        // The two server calls block, so they run off the main thread; view changes wait for
        // uiThread.
        doAsync {
            var skuList: ArrayList<String>? = SystemApi(this@SubsListActivity).getSubsList()
            var sub: Billing? = BillingApi(this@SubsListActivity).get()

            uiThread {

                // Narrowing example: with a list of [a, b, c] and an enabled billing named "b",
                // the list becomes [b], so only the current plan is offered. If the name is not in
                // the list, or the billing is null or disabled, the full list stays.
                if(skuList != null && (sub != null && !sub.is_disabled)){
                    if(skuList!!.contains(sub.name)) {
                        skuList = arrayListOf<String>(sub.name)
                    }
                }

                //subscription list could not be loaded
                if(skuList == null){
                    // When the list fails to load, only this toast appears, and the progress bar
                    // is not hidden because no details query runs.
                    Toast.makeText(this@SubsListActivity, getString(R.string.connection_error), Toast.LENGTH_SHORT).show()
                }

                if(skuList != null) {

                    //api request
                    doAsync {
                        // The history upload runs in parallel with the details query, and
                        // rendering does not wait for it.
                        updatePurchasesData(skuList!!)
                    }///end api request

                    val params = SkuDetailsParams.newBuilder()
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

                    // This callback fires once Play answers the details query for the whole list.
                    billingClient.querySkuDetailsAsync(params.build()) {
                            responseCode, skuDetailsList ->
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            // Details are keyed by SKU id; if an id repeats, the last entry wins.
                            var skuDetailsMap: ArrayMap<String, SkuDetails> = ArrayMap<String, SkuDetails>();
                            for (skuDetails in skuDetailsList) {
                                skuDetailsMap.
                                put(skuDetails.sku, skuDetails)
                            }

                            //Draw view with subscriptions
                            for(item in skuList!!) {
                                if(skuDetailsMap.containsKey(item)) {
                                    val sku: SkuDetails = skuDetailsMap.get(item)!!

                                    val view = layoutInflater.inflate(R.layout.subs_list_element, null)
                                    view.findViewById<TextView>(R.id.subs_list_title).text = sku.title
                                    view.findViewById<TextView>(R.id.cost_sub).text = sku.price
                                    view.findViewById<TextView>(R.id.desc_sub).text = sku.description

                                    // These two SKU ids show their introductory price before the
                                    // description text.
                                    if(sku.sku == "com.alvolia.andrapp.black3" ||
                                        sku.sku == "com.alvolia.andrapp.black6") {
                                        view.findViewById<TextView>(R.id.desc_sub).text = sku.introductoryPrice + " " + sku.description
                                    }

                                    view.setOnClickListener(object: View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            val intent = Intent(this@SubsListActivity, SubscribeActivity::class.java)
                                            // The tapped SKU's id is passed as "subs_title" so
                                            // SubscribeActivity knows which plan to open.
                                            intent.putExtra("subs_title", sku.sku)

                                            startActivity(intent)
                                        }
                                    })

                                    subsContent.addView(view)
                                }
                            }
                        }

                        // A null details list shows a Google connection error. A non-OK code with
                        // a non-null list shows no message and no rows.
                        if (skuDetailsList == null) {
                            Toast.makeText(this@SubsListActivity, R.string.error_conn_to_google, Toast.LENGTH_SHORT).show()
                        }

                        // Runs on every details response, success or not, so the spinner always
                        // stops once Play answers.
                        longOpsBar.visibility = View.GONE
                    } // end skudetails
                }
            }
        }
    }

}
