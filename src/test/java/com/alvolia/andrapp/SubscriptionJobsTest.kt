package com.alvolia.andrapp

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alvolia.andrapp.SubsInfoKit.press
import com.alvolia.andrapp.adapters.BooksAdapter
import com.alvolia.andrapp.adapters.NativeAdsWrappers.AppodealWrapperBooksAdapter
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.ops.DBContract
import com.alvolia.andrapp.database.ops.DBUpdates
import com.alvolia.andrapp.fragments.BooksListFragment
import com.alvolia.andrapp.utils.AdsManager
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.stubserver.StubServer
import com.alvolia.stubserver.Subscription
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.appodeal.ads.Appodeal
import jp.wasabeef.recyclerview.adapters.AnimationAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Small helpers shared by SubscriptionJobsTest and InfoJobsTest. */
internal object SubsInfoKit {
    const val DAY = 86_400_000L

    fun texts(v: View): List<String> {
        if (v.visibility != View.VISIBLE) return emptyList()
        val own = if (v is TextView && v.text.isNotBlank()) listOf(v.text.toString().trim()) else emptyList()
        return own + if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
    }

    fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    fun prefs(name: String) = AppHost.app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The showing material dialogs, newest last. */
    fun dialogs(): List<MaterialDialog> = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().filter { it.isShowing }
    fun dialogWith(text: String): MaterialDialog? = dialogs().lastOrNull { text in texts(it.view) }
    fun MaterialDialog.press(which: WhichButton) = getActionButton(which).performClick()

    /** The next activity started, passing over the app's other screens' starts in between. */
    fun started(cls: Class<*>): Intent? = generateSequence { AppHost.nextStarted() }.firstOrNull { it.component?.className == cls.name }

    /** Ends the server's maintenance; the app, told by the 503 to wait some minutes, is let go on at once. */
    fun endMaintenance(server: StubServer) {
        server.maintenance = false
        prefs("AppCache").edit().remove("server_maintaince").commit()
    }
}

/** Subscription and ads: jobs I1-I4 against the backend replacement and the billing and ad stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobsTest {
    private lateinit var server: StubServer
    private val app get() = AppHost.app
    private val me get() = server.store.users[1001]!!

    @Before fun setUp() { server = AppHost.start(); AppHost.signIn() }

    @After fun tearDown() {
        synchronized(BillingClient.purchases) { BillingClient.purchases.clear() }
        server.stop()
    }

    /** A plan on the server, set by the test only; [days] from now until it ends. */
    private fun plan(name: String, days: Long = 30, hold: Boolean = false, disabled: Boolean = false) {
        me.subscription = Subscription(name, server.store.formatTime(System.currentTimeMillis() + days * SubsInfoKit.DAY), hold, disabled)
    }

    private fun subsList(): SubsListActivity {
        val a = AppHost.launch(SubsListActivity::class.java)
        assertTrue("SKU list did not load", AppHost.waitFor(20000) { a.longOpsBar.visibility == View.GONE })
        return a
    }

    private fun skus(a: SubsListActivity): List<String> =
        (0 until a.subsContent.childCount).map { a.subsContent.getChildAt(it).findViewById<TextView>(R.id.desc_sub).text.toString() }

    private fun offers(a: Activity) = listOf(R.id.subs_video_ad, R.id.subs_ref, R.id.subs_pull_survey).map { SubsInfoKit.shown(a, it) }

    private fun subscribe(extra: String): SubscribeActivity =
        AppHost.launch(SubscribeActivity::class.java, Intent().putExtra("subs_title", extra))

    // ---- I1 ---------------------------------------------------------------------------------------

    @Test
    fun i1_subscriptionListShowsTheServersSkusWithBillingDetails() {
        val a = subsList()
        val row = a.subsContent.getChildAt(0)
        assertEquals(listOf("lite", "lite", "com.alvolia.andrapp.lite"),
            listOf(R.id.subs_list_title, R.id.cost_sub, R.id.desc_sub).map { row.findViewById<TextView>(it).text.toString() })
        assertEquals(listOf("com.alvolia.andrapp.lite", "com.alvolia.andrapp.premium"), skus(a))
        // the other offers, as the Remote Config defaults have them; the poll's screen is empty, its row hidden
        assertEquals(listOf(true, true, false), offers(a))

        a.subsContent.getChildAt(1).performClick()
        val next = AppHost.nextStarted()!!
        assertEquals(SubscribeActivity::class.java.name, next.component!!.className)
        assertEquals("com.alvolia.andrapp.premium", next.getStringExtra("subs_title"))
        a.findViewById<View>(R.id.subs_ref).performClick()
        assertEquals("ref_prog", AppHost.nextStarted()!!.getStringExtra("subs_title"))
    }

    @Test
    fun i1_listNarrowsToTheUsersPlanAndOffersFollowTheSwitches() {
        // Remote Config switches: the poll switch hides its offer, the others show theirs
        SubsInfoKit.prefs("RemoteConfigData").edit().putBoolean("isSubsPollEnabled", true)
            .putBoolean("isSubsAdsVideoEnabled", false).putBoolean("isSubsRefEnabled", true).commit()
        assertEquals(listOf(false, true, false), offers(subsList()))

        // a subscriber sees only the own SKU and no other offers
        plan("com.alvolia.andrapp.premium")
        assertTrue(BillingOps(app).fullCheck())
        val paid = subsList()
        assertEquals(listOf("com.alvolia.andrapp.premium"), skus(paid))
        assertEquals(listOf(false, false, false), offers(paid))
        // one whose renewal is switched off gets the whole list again
        plan("com.alvolia.andrapp.premium", disabled = true)
        assertTrue(BillingOps(app).fullCheck())
        assertEquals(2, skus(subsList()).size)
        // the rewarded "ads" plan is not sold here: the whole list, and the offers per the switches
        plan("ads")
        assertTrue(BillingOps(app).fullCheck())
        val ads = subsList()
        assertEquals(2, skus(ads).size)
        assertEquals(listOf(false, true, false), offers(ads))

        // the server does not answer: no rows, the spinner stays, a connection error
        server.maintenance = true
        val down = AppHost.launch(SubsListActivity::class.java)
        assertTrue(AppHost.waitFor(20000) { SubsInfoKit.toast() == app.getString(R.string.connection_error) })
        assertEquals(0, down.subsContent.childCount)
        assertTrue(SubsInfoKit.shown(down, R.id.longOpsBar))
        // while the server is in maintenance the app counts itself offline: nothing is set up
        ShadowToast.reset()
        val offline = AppHost.launch(SubsListActivity::class.java)
        assertEquals(app.getString(R.string.no_network), SubsInfoKit.toast())
        offline.findViewById<View>(R.id.subs_pull_survey).performClick()
        assertNull(SubsInfoKit.started(SubscribeActivity::class.java))
    }

    // ---- I2 ---------------------------------------------------------------------------------------

    @Test
    fun i2_subscribeRunsTheBillingFlowAndBuysNothingUnpaid() {
        val a = subscribe("com.alvolia.andrapp.premium")
        assertTrue(AppHost.waitFor(15000) { SubsInfoKit.shown(a, R.id.subs_list) && !SubsInfoKit.shown(a, R.id.longOpsBar) })
        assertEquals("premium", SubsInfoKit.text(a, R.id.title))
        assertEquals("premium", SubsInfoKit.text(a, R.id.amount))
        assertFalse(SubsInfoKit.shown(a, R.id.desc))

        a.findViewById<View>(R.id.buy).performClick()
        AppHost.waitFor(0)
        // the store's flow ended unpaid: no thanks, no new plan, the screen stays
        assertTrue(SubsInfoKit.dialogs().isEmpty())
        assertFalse(a.isFinishing)
        assertFalse(BillingOps(app).check())
        assertNull(me.subscription)
    }

    @Test
    fun i2_rewardedVideoFailsToLoadAndTheReferralLinkIsShownAndCopied() {
        val v = subscribe("ad_video")
        assertTrue(AppHost.waitFor(15000) { v.user != null })
        v.findViewById<View>(R.id.buy).performClick()
        SubsInfoKit.dialogWith(app.getString(R.string.make_sure_u_connected))!!.apply { press(WhichButton.POSITIVE) }
        assertEquals(app.getString(R.string.subs_ads_is_loading_wait), SubsInfoKit.toast())
        assertTrue(SubsInfoKit.shown(v, R.id.longOpsBar))
        // the ad never loads: the code's failure path, and no reward reaches the server
        assertTrue(AppHost.waitFor(5000) { SubsInfoKit.toast() == app.getString(R.string.wrong_try_later) })
        assertFalse(SubsInfoKit.shown(v, R.id.longOpsBar))
        assertNull(me.subscription)

        val r = subscribe("ref_prog")
        val copy = r.findViewById<View>(R.id.subs_ref_copy)
        assertTrue(AppHost.waitFor(15000) { copy.hasOnClickListeners() })
        copy.performClick()
        val link = "https://audioshelf.example/ref/a/LISTEN01"
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.toast_copied), SubsInfoKit.toast())
        r.findViewById<View>(R.id.subs_ref_share).performClick()
        val chooser = AppHost.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(link, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun i2_aPurchaseTheServerDoesNotConfirmGrantsNothing() {
        // a purchase the store reports as bought (set here, by the test): thanks, then the main screen
        synchronized(BillingClient.purchases) { BillingClient.purchases.add(Purchase("com.alvolia.andrapp.premium", "token-1", "{\"orderId\":\"1\"}")) }
        val a = subscribe("com.alvolia.andrapp.premium")
        assertTrue(AppHost.waitFor(15000) { SubsInfoKit.shown(a, R.id.subs_list) })
        a.findViewById<View>(R.id.buy).performClick()
        var thanks: MaterialDialog? = null
        assertTrue(AppHost.waitFor(20000) { thanks = SubsInfoKit.dialogWith(app.getString(R.string.subs_thank_text)); thanks != null })
        thanks!!.press(WhichButton.POSITIVE)
        assertEquals(BasicActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        assertTrue(a.isFinishing)
        // the token went to the fixed callback host, which is not reachable here; the server's
        // answer decides, and it still says free
        assertEquals("free", SubsInfoKit.prefs("UserSettings").getString("user_subs", null))
        assertFalse(BillingOps(app).check())
    }

    @Test
    fun i2_offerPagesFollowTheSkuTheWaitAndAFailedProfile() {
        // the 3-month SKU shows its introductory price before the description
        val black = subscribe("com.alvolia.andrapp.black3")
        assertTrue(AppHost.waitFor(15000) { SubsInfoKit.shown(black, R.id.subs_list) })
        assertEquals(" com.alvolia.andrapp.black3", SubsInfoKit.text(black, R.id.desc))
        assertTrue(SubsInfoKit.shown(black, R.id.desc))
        // the lite SKU gives no subscriber books
        val lite = subscribe("com.alvolia.andrapp.lite")
        assertFalse(SubsInfoKit.shown(lite, R.id.acc_to_paid_books))
        assertTrue(SubsInfoKit.shown(lite, R.id.subs_ads_moredesc))

        // a video watched an hour ago: the next one only after 6 hours
        SubsInfoKit.prefs("AppCache").edit().putLong("last_ads_request_time", System.currentTimeMillis() - 3_600_000L).commit()
        val wait = subscribe("ad_video")
        assertEquals(View.INVISIBLE, wait.findViewById<View>(R.id.buy).visibility)
        assertTrue(SubsInfoKit.shown(wait, R.id.untilNextView))
        assertTrue(SubsInfoKit.text(wait, R.id.untilNextViewTime).startsWith("4:5"))

        // the profile cannot be read: no referral buttons
        server.maintenance = true
        val ref = subscribe("ref_prog")
        assertTrue(AppHost.waitFor(15000) { SubsInfoKit.toast() == app.getString(R.string.wrong_try_later) })
        assertFalse(SubsInfoKit.shown(ref, R.id.subs_ref_btns))
    }

    // ---- I3 ---------------------------------------------------------------------------------------

    @Test
    fun i3_theStartLearnsTheSubscriptionFromTheServer() {
        plan("com.alvolia.andrapp.premium")
        val splash = AppHost.launch(SplashActivity::class.java)
        shadowOf(splash).lastRequestedPermission?.let { req ->
            shadowOf(app).grantPermissions(*req.requestedPermissions)
            splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        assertTrue(AppHost.waitFor(30000) { splash.isFinishing })
        assertTrue(SubsInfoKit.started(BasicActivity::class.java) != null)
        assertEquals("com.alvolia.andrapp.premium", SubsInfoKit.prefs("UserSettings").getString("user_subs", null))
        assertTrue(BillingOps(app).check())
        assertEquals("full", BillingOps(app).getBooksReqBilledParam())
    }

    @Test
    fun i3_checksFollowThePlanTheGraceDaysAndTheFailedCheckCount() {
        val billing = BillingOps(app)
        fun stored(key: String) = SubsInfoKit.prefs("UserSettings").all[key]
        // free
        assertFalse(billing.fullCheck())
        assertFalse(billing.check())
        assertEquals("limited", billing.getBooksReqBilledParam())

        // a paid plan; a change of plan clears the cached answers
        val cached = File(app.cacheDir, "okhttp/answer").apply { parentFile!!.mkdirs(); writeText("x") }
        plan("com.alvolia.andrapp.lite")
        assertTrue(billing.fullCheck())
        assertFalse(cached.exists())
        assertTrue(billing.check() && billing.isLiteSubs())
        assertEquals("full", billing.getBooksReqBilledParam())
        // renewal switched off: still paid until it ends
        plan("com.alvolia.andrapp.premium", disabled = true)
        assertTrue(billing.fullCheck())
        assertTrue(billing.check() && !billing.isLiteSubs())
        // the server does not answer: the stored plan decides
        server.maintenance = true
        assertTrue(billing.fullCheck())
        SubsInfoKit.endMaintenance(server)

        // the server's clock 3 days back: it still reports a plan that ended 2 days ago here,
        // which stays active offline through the 3 grace days
        val now = System.currentTimeMillis()
        server.store.clock = { now - 3 * SubsInfoKit.DAY }
        plan("com.alvolia.andrapp.premium", days = -2)
        assertTrue(billing.fullCheck())
        assertEquals(listOf(true, true, true, true), List(4) { billing.check() })
        // one that ended 4 days ago is past them: 3 failed checks are excused, then it ends
        server.store.clock = { now - 5 * SubsInfoKit.DAY }
        plan("com.alvolia.andrapp.premium", days = -4)
        assertTrue(billing.fullCheck())
        assertEquals(listOf(true, true, true, false, false), List(5) { billing.check() })
        assertEquals(0, SubsInfoKit.prefs("AppCache").getInt("billing_count_false", -1))

        // a plan on hold is not active
        server.store.clock = { System.currentTimeMillis() }
        plan("com.alvolia.andrapp.premium", hold = true)
        assertFalse(billing.fullCheck())
        assertFalse(billing.check())
        assertEquals(true, stored("is_hold"))

        // the plan ends on the server: the last good state excuses the same 3 failed checks
        plan("com.alvolia.andrapp.premium")
        assertTrue(billing.fullCheck())
        me.subscription = null
        assertEquals(listOf(true, true, true, false), List(4) { billing.fullCheck() })
        assertEquals("free", stored("user_subs"))
    }

    @Test
    fun i3_theDownloadLockFollowsThePlan() {
        // the tables the app's first start creates
        JWTDBHelper(app).writableDatabase.let { DBUpdates.run(app, it, 0, DBContract.DB_VERSION); it.close() }
        fun open(): BookActivity {
            val a = AppHost.launch(BookActivity::class.java, Intent().putExtra("book_id", 102L))
            assertTrue("book page did not load", AppHost.waitFor(20000) { a.book != null && a.bookContent.visibility == View.VISIBLE })
            return a
        }
        fun refusal(a: BookActivity) = a.dialogs.last { it.isShowing }.let { SubsInfoKit.texts(it.view) }

        val free = open()
        shadowOf(free).clickMenuItem(R.id.download_book)
        assertTrue(app.getString(R.string.not_available_in_free) in refusal(free))
        free.dialogs.last().press(WhichButton.POSITIVE)
        assertTrue(SubsInfoKit.started(SubsListActivity::class.java) != null)

        // lite gives no downloads of subscriber books
        plan("com.alvolia.andrapp.lite")
        assertTrue(BillingOps(app).fullCheck())
        val lite = open()
        shadowOf(lite).clickMenuItem(R.id.download_book)
        assertTrue(app.getString(R.string.download_not_mess_for_ads_subs) in refusal(lite))
    }

    // ---- I4 ---------------------------------------------------------------------------------------

    private fun booksList(a: BasicActivity): BooksListFragment {
        var list: BooksListFragment? = null
        assertTrue("books list did not load", AppHost.waitFor(30000) {
            list = a.supportFragmentManager.fragments.filterIsInstance<BooksListFragment>().firstOrNull { it.books != null }
            list != null
        })
        return list!!
    }

    private fun shownAdapter(list: BooksListFragment) =
        generateSequence(list.bookRecyclerView.adapter) { (it as? AnimationAdapter)?.wrappedAdapter }.last()

    @Test
    fun i4_aFreeUserGetsTheAdCallsWhichLoadNothing() {
        val a = AppHost.launch(BasicActivity::class.java)
        val list = booksList(a)
        // banner, interstitial and native ads are set up; the list is wrapped for native ads
        assertTrue(Appodeal.isInitialized(Appodeal.BANNER or Appodeal.INTERSTITIAL))
        assertTrue(SubsInfoKit.prefs("AppCache").getLong("btw_activity", 0) > 0)
        val wrapper = shownAdapter(list)
        assertTrue(wrapper is AppodealWrapperBooksAdapter)
        // no ad loads, so the rows are the books only
        assertEquals(list.adapter.itemCount, wrapper!!.itemCount)
    }

    @Test
    fun i4_subscribersGetNoAdsAndFreePlaysCountTowardsTheVideo() {
        // free: each play counts until the limit, then the video is due
        SubsInfoKit.prefs("RemoteConfigData").edit().putInt("ads_playbook_counter", 2).commit()
        val host = AppHost.launch(AboutActivity::class.java)
        val ads = AdsManager(host).apply { init() }
        assertEquals(listOf(false, false, true, true), List(4) { ads.isNeedPlayBookAds() })
        assertEquals(2, SubsInfoKit.prefs("AppCache").getInt("play_ads_counter", 0))
        ads.setPlayBookAds()
        assertEquals(2, SubsInfoKit.prefs("AppCache").getInt("play_ads_counter", 0))

        plan("com.alvolia.andrapp.premium")
        assertTrue(BillingOps(app).fullCheck())
        SubsInfoKit.prefs("AppCache").edit().remove("play_ads_counter").remove("btw_activity").commit()
        val paid = AdsManager(host)
        assertFalse(paid.isNeedPlayBookAds())
        paid.setPlayBookAds()
        assertEquals(0, SubsInfoKit.prefs("AppCache").getInt("play_ads_counter", 0))
        // the main screen: no ad set-up, a plain list, no subscribe message timer
        val a = AppHost.launch(BasicActivity::class.java)
        assertTrue(shownAdapter(booksList(a)) is BooksAdapter)
        assertEquals(0L, SubsInfoKit.prefs("AppCache").getLong("btw_activity", 0))
        assertFalse(SubsInfoKit.prefs("UserSettings").contains("subs-message-show-long"))
    }
}
