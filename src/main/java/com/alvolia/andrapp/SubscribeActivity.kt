/*
 * Shows one offer screen chosen by the "subs_title" intent extra. The values "ad_video",
 * "ref_prog" and "poll_survey" switch it to a rewarded-video offer, a referral-link offer or a
 * survey mode, and any other value is treated as a Play Billing subscription SKU. In the billing
 * path, onCreate builds a BillingClient, and once setup reports OK, buildSKUList fills the price
 * views and wires the buy button to launchBillingFlow. Completed purchases come back through the
 * client's listener to handlePurchase, which reports them to the server, rechecks billing state
 * and sends the user to BasicActivity. The video path keeps a six-hour cooldown in the "AppCache"
 * shared preferences and uses the reward_video_showed flag to coordinate the Appodeal callbacks,
 * while every doAsync block touches views only inside its uiThread section.
 */
package com.alvolia.andrapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.alvolia.andrapp.api.ApiRequest
import com.alvolia.andrapp.api.SystemApi
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.objects.user.User
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.SecondsToTime
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SubscribeActivity : AppCompatActivity() {
    /**
     * Copy of the "subs_title" extra, compared against "ad_video", "ref_prog" and "poll_survey" to
     * pick the mode; it is null when the extra is absent.
     */
    private var subs_type: String? = null
    /**
     * Built only on the billing path of onCreate; the three special modes return before it is
     * assigned, so buildSKUList and handlePurchase are reached only in billing mode.
     */
    private lateinit var billingClient: BillingClient;
    private lateinit var longOpsProgressBar: ProgressBar;
    private lateinit var reconnect_block: LinearLayout;
    private lateinit var reconnectBtn: Button;
    private var video_show = false;
    private lateinit var subsList: LinearLayout
    private var survey_mode = false
    /**
     * Set when a rewarded video has been shown or finished, and cleared just before
     * Appodeal.initialize in the confirmation dialog; onRewardedVideoLoaded checks it so a video
     * loaded after one was already shown does not start by itself.
     */
    var reward_video_showed = false;
    /**
     * Filled in setupAdVideo from the server or, failing that, from UserDBHelper; its id tags the
     * Appodeal user.
     */
    var user: User? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SystemAlvoliaOpts.setCrashalyticsUser(this)

        setContentView(R.layout.activity_subscribe);

        val img = findViewById<ImageView>(R.id.imgsubs)

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            img.setImageResource(R.drawable.subscribeimg)
        } else {
            img.setImageResource(R.drawable.ic_subscribeimg)
        }
        
		// Отправляем пользователя на выбор опции
		if (!intent.hasExtra("subs_title")){
			val int = Intent(this, SubsListActivity::class.java);
            startActivity(int);
            this.finish();
		}
        subs_type = intent.getStringExtra("subs_title");

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        subsList = findViewById(R.id.subs_list)
        reconnect_block = findViewById(R.id.error_connection)
        longOpsProgressBar = findViewById(R.id.longOpsBar)
        reconnectBtn = findViewById(R.id.reconnect);

        // At most one of these matches, and each setup function reuses the amount, title, desc and
        // buy views that the billing path also fills.
        if(subs_type == "ad_video") this.setupAdVideo()
        if(subs_type == "ref_prog") this.setupRefProg()
        if(subs_type == "poll_survey") this.setupPollSurvey()

        // The special modes stop here, so the spinner, the info dialogs and the BillingClient are
        // set up only for a real SKU.
        if(subs_type == "ad_video" || subs_type == "ref_prog" || subs_type == "poll_survey") return;
        longOpsProgressBar.visibility = View.VISIBLE;

        // For the lite SKU the paid-books row is hidden and the ads description block is shown
        // without its rules text and countdown row, which video mode uses for the cooldown.
        if(intent.getStringExtra("subs_title").equals("com.alvolia.andrapp.lite")){
            val ll = findViewById<LinearLayout>(R.id.acc_to_paid_books);
            ll.visibility = View.GONE

            val morell = findViewById<LinearLayout>(R.id.subs_ads_moredesc);
            morell.findViewById<TextView>(R.id.view_rules_text).visibility = View.GONE;
            morell.findViewById<LinearLayout>(R.id.untilNextView).visibility = View.GONE
            morell.visibility = View.VISIBLE;
        }

        // Each benefit row opens a dialog explaining that benefit with only a close button; the
        // two "none" rows share the not-paid-books title and the paid-books text.
        findViewById<LinearLayout>(R.id.acc_to_paid_books).setOnClickListener {
            MaterialDialog(this).show {
                title(R.string.acc_paid_books)
                message(R.string.subs_inf_paid_books)
                negativeButton(R.string.close_text)
            }
        }

        findViewById<LinearLayout>(R.id.withoutAdsPont).setOnClickListener {
            MaterialDialog(this).show {
                title(R.string.no_ads_mess)
                message(R.string.subs_inf_without_ads)
                negativeButton(R.string.close_text)
            }
        }

        findViewById<LinearLayout>(R.id.downloadBook).setOnClickListener {
            MaterialDialog(this).show {
                title(R.string.down_for_offline)
                message(R.string.subs_inf_download_book)
                negativeButton(R.string.close_text)
            }
        }

        findViewById<LinearLayout>(R.id.unlimitedMyBooks).setOnClickListener {
            MaterialDialog(this).show {
                title(R.string.unlin_my_books)
                message(R.string.subs_inf_unlimmybooks)
                negativeButton(R.string.close_text)
            }
        }

        findViewById<LinearLayout>(R.id.unlimitedBookmarks).setOnClickListener {
            MaterialDialog(this).show {
                title(R.string.unlim_bookmarks)
                message(R.string.unlim_bookmarks_desc)
                negativeButton(R.string.close_text)
            }
        }

        findViewById<LinearLayout>(R.id.acc_to_paid_books_none).setOnClickListener {
            MaterialDialog(this).show {
                title(R.string.subs_ads_not_payed_books)
                message(R.string.subs_inf_paid_books)
                negativeButton(R.string.close_text)
            }
        }

        findViewById<LinearLayout>(R.id.acc_to_paid_books_none_two).setOnClickListener {
            MaterialDialog(this).show {
                title(R.string.subs_ads_not_payed_books)
                message(R.string.subs_inf_paid_books)
                negativeButton(R.string.close_text)
            }
        }

        // This listener receives the results of launchBillingFlow; only an OK code with a non-null
        // list reaches handlePurchase, one call per purchase, so cancelled or failed flows leave
        // the screen unchanged.
        billingClient = BillingClient.newBuilder(this)
            .setListener { responseCode, purchases ->
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }.build();

        // Connection is asynchronous; the spinner stays visible until a callback here or
        // buildSKUList hides it.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // On disconnect the error block replaces the spinner, and the button starts a new
                // instance with this same intent, repeating the whole onCreate sequence with the
                // same subs_title while this instance stays on the back stack.
                reconnect_block.visibility = View.VISIBLE;
                longOpsProgressBar.visibility = View.GONE;

                reconnectBtn.setOnClickListener {
                    startActivity(intent)
                }
            }

            override fun onBillingSetupFinished(billingResponse: Int) {
                // Only OK leads on; any other setup code leaves the spinner showing and never
                // calls buildSKUList.
                when (billingResponse) {
                    BillingClient.BillingResponse.OK -> {
                        buildSKUList()
                    }
                }
            }
        })

    }

    /**
     * Makes the toolbar's up arrow act like the back key; returning true tells the framework the
     * navigation was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed();
        return true;
    }

    /**
     * Asks Play Billing for the details of the single subscription SKU named by the "subs_title"
     * extra and binds them to the shared views. Every entry in the response writes to the same
     * views, so if more than one came back, the last entry would win.
     */
    fun buildSKUList() {
        var skuList = arrayListOf<String>(intent.getStringExtra("subs_title"));
        val params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        billingClient.querySkuDetailsAsync(params.build(),
            SkuDetailsResponseListener { responseCode, skuDetailsList ->
                if (responseCode == BillingClient.BillingResponse.OK){
                    for(flowParams in skuDetailsList){
                        val btn = findViewById<TextView>(R.id.amount);
                        val desc = findViewById<TextView>(R.id.desc);
                        val title = findViewById<TextView>(R.id.title);
                        val btnparch = findViewById<Button>(R.id.buy);

                        desc.visibility = View.GONE;
                        // Only these two SKUs show the introductory price followed by the
                        // description; for every other SKU the desc view stays hidden.
                        if(flowParams!!.sku == "com.alvolia.andrapp.black3" || flowParams!!.sku == "com.alvolia.andrapp.black6") {
                            desc.text = flowParams!!.introductoryPrice + " " + flowParams!!.description;
                            desc.visibility = View.VISIBLE;
                        }

                        btn.text = flowParams!!.price;
                        title.text = flowParams!!.title;

                        // Inside its own initializer the new flowParams is not yet in scope, so
                        // setSku reads the sku of the SkuDetails entry being bound; `this` in
                        // launchBillingFlow is still the activity because lambdas do not rebind
                        // it.
                        btnparch.setOnClickListener {
                            val flowParams = BillingFlowParams.newBuilder()
                                .setSku(flowParams.sku)
                                .setType(BillingClient.SkuType.SUBS)
                                .build()

                            billingClient.launchBillingFlow(this, flowParams)
                        }
                    }
                }

                // This runs whatever the response code, so a failed query still reveals the list
                // and hides the spinner, just without price data.
                val lla = findViewById<LinearLayout>(R.id.subs_list);
                lla.visibility = View.VISIBLE;
                longOpsProgressBar.visibility = View.GONE;
            })
    }

    /**
     * Posts the purchase token, the SKU and the purchase's original JSON to the server in the
     * background, then runs BillingOps.fullCheck, and only afterwards switches to the UI thread.
     * The JSON is sent as UTF-8 bytes in Base64, and Base64.DEFAULT inserts line breaks into long
     * output. The result of sendReq is not read, so the thank-you dialog appears either way.
     */
    private fun handlePurchase(purchase: Purchase) {
        doAsync {
            var req = ApiRequest(this@SubscribeActivity);
            req.sendReq(
                "https://audioshelf.example/callbacks/billing/in-app",
                "POST",
                mapOf<String, String>(
                    "purchaseToken" to purchase.purchaseToken,
                    "sku" to purchase.sku,
                    "data" to Base64.encodeToString(purchase.originalJson.toByteArray(Charsets.UTF_8),
                        Base64.DEFAULT)
                )
            )

            BillingOps(this@SubscribeActivity).fullCheck();
            uiThread {

                // Removes the okhttp directory under the cache dir with all its contents;
                // deleteRecursively returns false rather than throwing if something cannot be
                // removed.
                val cacheFolder = File(this@SubscribeActivity.getCacheDir().toString() + File.separator + "okhttp");
                cacheFolder.deleteRecursively()

                val dialog = MaterialDialog(this@SubscribeActivity).show {
                    title(R.string.subs_thank_title);
                    message(R.string.subs_thank_text);
                    positiveButton(R.string.close_text, click = {
                        this@SubscribeActivity.startActivity(Intent(this@SubscribeActivity, BasicActivity::class.java));
                        this@SubscribeActivity.finish()
                    })
                }
                // Only outside touches are blocked here; the close button opens BasicActivity and
                // finishes this screen.
                dialog.setCanceledOnTouchOutside(false);
            }

        }
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Turns the shared layout into the referral offer: the price and buy views are hidden, the
     * free message keeps its space as INVISIBLE, and the share and copy buttons appear. The user
     * is fetched in the background. If getMe returns null, a toast is shown and the buttons are
     * hidden again; otherwise both buttons build the same link by appending the user's ref_code.
     */
    private fun setupRefProg() {
        val level = findViewById<TextView>(R.id.amount);
        val desc = findViewById<TextView>(R.id.desc);
        val title = findViewById<TextView>(R.id.title);
        val btnparch = findViewById<Button>(R.id.buy);
        val freeV = findViewById<LinearLayout>(R.id.free_message);
        val acc_to_paid_books = findViewById<LinearLayout>(R.id.acc_to_paid_books);
        val moreDesc = findViewById<LinearLayout>(R.id.subs_ref_moddesc);
        val btns = findViewById<LinearLayout>(R.id.subs_ref_btns);
        val btnShare = findViewById<Button>(R.id.subs_ref_share);
        val btnCopy = findViewById<Button>(R.id.subs_ref_copy);

        level.visibility = View.GONE;
        freeV.visibility = View.INVISIBLE;
        acc_to_paid_books.visibility = View.GONE;
        moreDesc.visibility = View.VISIBLE
        desc.text = getString(R.string.subs_ref_desc);
        title.text = getString(R.string.subs_ref_title);
        btnparch.visibility = View.GONE;
        btns.visibility = View.VISIBLE

        doAsync {
            val user = UserApi(this@SubscribeActivity).getMe()

            uiThread {
                if(user == null){
                    Toast.makeText(this@SubscribeActivity, R.string.wrong_try_later, Toast.LENGTH_SHORT).show()
                    btns.visibility = View.GONE;
                }else {
                    btnShare.setOnClickListener {
                        var shareIntent = Intent();
                        shareIntent.also {
                                // The lambda parameter shadows the activity's intent property, so
                                // these lines configure shareIntent, not the intent that started
                                // the screen.
                                intent ->
                            intent.action = Intent.ACTION_SEND
                            intent.putExtra(Intent.EXTRA_TEXT, "https://audioshelf.example/ref/a/"+user.ref_code)
                            intent.type = "text/plain"
                        }

                        // The chooser lets the user pick the target app, with subs_ref_share_title
                        // as its heading.
                        startActivity(Intent.createChooser(shareIntent, this@SubscribeActivity.resources.getString(R.string.subs_ref_share_title)))
                    }

                    btnCopy.setOnClickListener {
                        // The clip is labelled ref_link and replaces whatever was on the primary
                        // clipboard.
                        val clipboard: ClipboardManager = this@SubscribeActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip: ClipData = ClipData.newPlainText("ref_link", "https://audioshelf.example/ref/a/"+user.ref_code);
                        clipboard.setPrimaryClip(clip)

                        Toast.makeText(this@SubscribeActivity, R.string.toast_copied, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Turns the shared layout into the rewarded-video offer and wires the Appodeal flow. The buy
     * button asks for confirmation and then initializes Appodeal for rewarded video. The loaded
     * callback shows the video, the shown callback starts the cooldown, and the finished callback
     * asks the server for the reward.
     */
    private fun setupAdVideo() {
        var level = findViewById<TextView>(R.id.amount);
        var desc = findViewById<TextView>(R.id.desc);
        var title = findViewById<TextView>(R.id.title);
        var btnparch = findViewById<Button>(R.id.buy);
        var freeV = findViewById<LinearLayout>(R.id.free_message);
        var acc_to_paid_books = findViewById<LinearLayout>(R.id.acc_to_paid_books);
        var moreDesc = findViewById<LinearLayout>(R.id.subs_ads_moredesc);
        var untilNextLL =  findViewById<LinearLayout>(R.id.untilNextView);
        var untilNextV = findViewById<TextView>(R.id.untilNextViewTime);

        video_show = true;

        level.visibility = View.GONE;
        freeV.visibility = View.INVISIBLE;
        acc_to_paid_books.visibility = View.GONE;
        moreDesc.visibility = View.VISIBLE
        desc.text = getString(R.string.subs_video_ad_desc);
        title.text = getString(R.string.subs_video_ad_title);
        btnparch.text = getString(R.string.subs_video_ad_watch);

        // Пауза между просмотрами видео: 6 часов
        val videoAdAwait = 21600000L;
        var sharedPref = getSharedPreferences("AppCache", Context.MODE_PRIVATE);
        var last_request_time = sharedPref.getLong("last_ads_request_time", 0);
        // A stored time of 0 means no video has been shown yet. Example: a video shown 2 h ago
        // gives 7,200,000 ms elapsed, which is within the limit, so the button is hidden and
        // secsToTime gets (21,600,000 − 7,200,000) / 1000 = 14,400 seconds. At exactly six hours,
        // the <= still counts as cooldown.
        if(last_request_time > 0 && System.currentTimeMillis()-last_request_time <= videoAdAwait){
            untilNextLL.visibility = View.VISIBLE;
            untilNextV.text = SecondsToTime.secsToTime((videoAdAwait - (System.currentTimeMillis()-last_request_time))/1000);
            btnparch.visibility = View.INVISIBLE;
        }else{
            untilNextLL.visibility = View.GONE;
            btnparch.visibility = View.VISIBLE;
        }

        doAsync {
            // Writes the property, not a local, so the uiThread block and the callbacks below read
            // the same user.
            this@SubscribeActivity.user = UserApi(this@SubscribeActivity).getMe();

            uiThread {
                // If the server returned nothing, falls back to the user row stored locally, if
                // there is one.
                if(user == null){
                    val db = UserDBHelper(this@SubscribeActivity)
                    db.read()?.toDataObject()?.let { this@SubscribeActivity.user = it}
                }

                // The Appodeal setup below still runs after these calls; the else branch with the
                // "unknown" id covers this case.
                if(user == null){
                    Toast.makeText(this@SubscribeActivity, R.string.wrong_try_later, Toast.LENGTH_SHORT).show();
                    this@SubscribeActivity.onBackPressed();
                    this@SubscribeActivity.finish();
                }

                // With auto caching on, Appodeal can load another rewarded video on its own after
                // one is shown, which is why onRewardedVideoLoaded checks reward_video_showed.
                Appodeal.setAutoCache(Appodeal.REWARDED_VIDEO, true);
                Appodeal.muteVideosIfCallsMuted(true);

                if(user != null) {
                    Appodeal.getUserSettings(this@SubscribeActivity).setUserId("User#" + user!!.id)
                } else {
                    Appodeal.getUserSettings(this@SubscribeActivity).setUserId("User#" + "unknown");
                }

                Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
                    // Grants the reward through SystemApi with the currency name from Appodeal and
                    // a fixed amount of "2"; the amount passed in by the SDK is not sent. Only a
                    // true result shows the toast, reruns BillingOps.fullCheck in the background
                    // and hides the buy button.
                    override fun onRewardedVideoFinished(amount: Double, name: String) {
                        longOpsProgressBar.visibility = View.GONE;
                        reward_video_showed = true;

                        doAsync {
                            var req = SystemApi(this@SubscribeActivity).rewardUser(mapOf<String, String>(
                                "currency" to name,
                                "amount" to "2"
                            ));


                           uiThread {
                               if(req){
                                   var toast = Toast.makeText(this@SubscribeActivity, this@SubscribeActivity.getString(R.string.reward_receiver), Toast.LENGTH_SHORT)
                                   toast.show();
                                   doAsync {
                                       BillingOps(this@SubscribeActivity).fullCheck();
                                   }

                                   val btnparch = findViewById<Button>(R.id.buy);
                                   btnparch.visibility = View.INVISIBLE;

                               }
                           }

                        }
                    }

                    // Closing, expiry and load failure only hide the spinner; expiry and load
                    // failure also show a toast.
                    override fun onRewardedVideoClosed(finished: Boolean) {
                        longOpsProgressBar.visibility = View.GONE;
                    }

                    override fun onRewardedVideoExpired() {
                        Toast.makeText(this@SubscribeActivity, R.string.subs_ads_not_provide_video, Toast.LENGTH_SHORT).show()
                        longOpsProgressBar.visibility = View.GONE;
                    }
                    override fun onRewardedVideoFailedToLoad() {
                        Toast.makeText(this@SubscribeActivity, R.string.wrong_try_later, Toast.LENGTH_SHORT).show()
                        longOpsProgressBar.visibility = View.GONE;
                    }

                    override fun onRewardedVideoClicked() {}
                    // Shows the video under the rewarded_subs placement as soon as one is loaded,
                    // unless one has already been shown since the last confirmation.
                    override fun onRewardedVideoLoaded(p0: Boolean) {
                        longOpsProgressBar.visibility = View.GONE;
                        if(reward_video_showed) return;
                        Appodeal.show(this@SubscribeActivity, Appodeal.REWARDED_VIDEO, "rewarded_subs");
                    }
                    // The cooldown starts when the video is shown, not when it is finished, so
                    // closing it early still uses up the six hours that setupAdVideo checks on the
                    // next visit.
                    override fun onRewardedVideoShown() {
                        longOpsProgressBar.visibility = View.GONE;
                        reward_video_showed = true;

                        var shpd = this@SubscribeActivity.getSharedPreferences("AppCache", Context.MODE_PRIVATE);
                        shpd.edit().putLong("last_ads_request_time", System.currentTimeMillis()).apply();
                    }
                });

                // Loading starts only after the user confirms. The flag is cleared first so the
                // next onRewardedVideoLoaded may show the video, and the spinner stays visible
                // until one of the callbacks hides it.
                btnparch.setOnClickListener {
                    MaterialDialog(this@SubscribeActivity).show {
                        message(R.string.make_sure_u_connected);
                        positiveButton(R.string.yes, click = {
                            reward_video_showed = false;
                            Appodeal.initialize(this@SubscribeActivity, getString(R.string.appodeal_key), Appodeal.REWARDED_VIDEO, false);
                            Toast.makeText(this@SubscribeActivity, R.string.subs_ads_is_loading_wait, Toast.LENGTH_SHORT).show();
                            longOpsProgressBar.visibility = View.VISIBLE;
                        });
                        negativeButton(R.string.close_text, click = { this.cancel() });
                    }
                }
            }
        }
    }

    private fun setupPollSurvey(){

    }
}
