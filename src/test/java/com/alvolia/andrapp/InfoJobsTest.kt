/*
 * Exercises the info screens end to end against the stub server: start dialogs, news, about links,
 * support tickets and the onboarding hints. Each test signs in to a freshly started stub server,
 * drives an activity or a PeriodicalStartOps call, and then checks three kinds of result: which
 * dialogs or hints showed, which intents were started, and what the server store or shared
 * preferences hold afterwards. ScreenshotProvider serves one fixed PNG from the cache directory,
 * which the ticket test writes before registering the provider. Helpers such as afterFetch and
 * tapThrough wait on background work and the main looper, so assertions run only after the app has
 * finished.
 */
package com.alvolia.andrapp

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RatingBar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.hasActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.alvolia.andrapp.SubsInfoKit.DAY
import com.alvolia.andrapp.SubsInfoKit.dialogWith
import com.alvolia.andrapp.SubsInfoKit.press
import com.alvolia.andrapp.SubsInfoKit.prefs
import com.alvolia.andrapp.SubsInfoKit.shown
import com.alvolia.andrapp.SubsInfoKit.text
import com.alvolia.andrapp.SubsInfoKit.texts
import com.alvolia.andrapp.SubsInfoKit.toast
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.ops.DBContract
import com.alvolia.andrapp.database.ops.DBUpdates
import com.alvolia.andrapp.support.PeriodicalStartOps
import com.alvolia.stubserver.StubServer
import com.google.gson.JsonObject
import com.wooplr.spotlight.SpotlightView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** A picked screenshot, as the gallery's content provider hands it over. */
class ScreenshotProvider : ContentProvider() {
    /**
     * Returning true reports the provider as loaded, so Robolectric's setupContentProvider can
     * register it under the test authority.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    /**
     * Ignores the URI, projection and selection, and always answers with one row naming the file
     * "screen.png". The ticket screen shows this name as the attached image.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf<Any>("screen.png")) }
    /**
     * Every URI opens the same cache file read-only, so the file must exist before a pick result
     * is delivered. The screenshot test writes it first.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "screen.png"), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The provider is read-only: inserts give no URI, and updates and deletes report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** Start dialogs, news, about, support and onboarding: jobs J1-J5. */
@RunWith(RobolectricTestRunner::class)
class InfoJobsTest {
    private lateinit var server: StubServer
    private val app get() = AppHost.app
    /**
     * The signed-in user on the stub server. Rating answers sent by the app are read back from
     * this user's record.
     */
    private val me get() = server.store.users[1001]!!

    @Before fun setUp() { server = AppHost.start(); AppHost.signIn() }
    @After fun tearDown() { server.stop() }

    /**
     * Drains started activity intents until one matches, so any non-matching intents ahead of it
     * are consumed and lost to later checks. Gives null once the queue runs dry.
     */
    private fun started(where: (Intent) -> Boolean): Intent? = generateSequence { AppHost.nextStarted() }.firstOrNull(where)
    /**
     * Matches a view intent by its exact data string, so any difference in a query parameter or a
     * trailing slash fails the match.
     */
    private fun view(url: String): (Intent) -> Boolean = { it.action == Intent.ACTION_VIEW && it.dataString == url }
    private val market = "market://details?id=com.alvolia.andrapp"

    /**
     * The start dialogs fetch in the background and always hand the answer to the main thread:
     * waits for that hand-over, runs it, and gives the dialogs it opened.
     */
    private fun afterFetch(op: () -> Unit): List<MaterialDialog> {
        // Idling first runs work that was already posted, so that work cannot be mistaken for the
        // hand-over the call makes.
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // Only dialogs counted after this point are returned, so dialogs left from earlier calls
        // on the same host are skipped.
        val before = ShadowDialog.getShownDialogs().size
        op()
        val end = System.currentTimeMillis() + 15000
        // Polls every 10 ms until the main looper has pending work, for at most 15 s. If nothing
        // is posted in time, the loop just ends and an empty list comes back.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        looper.idle()
        // Only MaterialDialogs are kept; any other shown dialog is dropped from the result.
        return ShadowDialog.getShownDialogs().drop(before).filterIsInstance<MaterialDialog>()
    }

    // ---- J1 ---------------------------------------------------------------------------------------

    @Test
    fun j1_mainScreenShowsTheUpdateAndTheStartMessage() {
        // A release newer than the installed one, so the update prompt is shown.
        server.store.releaseVersion = 2
        AppHost.launch(BasicActivity::class.java)
        var update: MaterialDialog? = null
        var start: MaterialDialog? = null
        // Both dialogs come from background fetches and may appear in either order, so the test
        // polls for both at once.
        assertTrue(AppHost.waitFor(20000) {
            update = dialogWith(app.getString(R.string.new_version_desc))
            start = dialogWith("Welcome to the stub library: nine short books to try.")
            update != null && start != null
        })
        update!!.press(WhichButton.POSITIVE)
        assertTrue(started(view(market)) != null)
        start!!.press(WhichButton.POSITIVE)
        assertTrue(started(view("https://example.com/stub-library")) != null)
        // Pressing the start message's action marks its id, 3, as seen in StartMessages.
        assertTrue(prefs("StartMessages").getBoolean("3", false))
    }

    @Test
    fun j1_updateOnlyWhenNewerAndTheStartMessageOncePerIdUnlessEveryStart() {
        // Any activity can host the dialogs; AboutActivity is used here as the host.
        val host = AppHost.launch(AboutActivity::class.java)
        // the server's release is the installed one: no prompt
        assertTrue(afterFetch { PeriodicalStartOps.showUpdateMessage(host) }.isEmpty())
        // the message was seen: not again
        prefs("StartMessages").edit().putBoolean("3", true).commit()
        // Message 3 is still the only one on the server, and it is now marked seen, so nothing
        // shows.
        assertTrue(afterFetch { PeriodicalStartOps.showStartMessage(host) }.isEmpty())
        // one for every start: each time, without an action button, and not marked seen
        server.store.startMessages += JsonObject().apply {
            addProperty("id", 4); addProperty("active", true); addProperty("message", "Every time")
            addProperty("enable_action_btn", false); addProperty("action_btn_url", ""); addProperty("action_btn_text", "")
            addProperty("show_on_every_start", true)
        }
        // Two rounds prove an every-start message shows again after it was dismissed. Its
        // enable_action_btn is false, so only the negative button exists.
        repeat(2) {
            val shown = afterFetch { PeriodicalStartOps.showStartMessage(host) }.single()
            assertTrue("Every time" in texts(shown.view))
            assertFalse(shown.hasActionButton(WhichButton.POSITIVE))
            shown.press(WhichButton.NEGATIVE)
        }
        // Every-start messages are never written to StartMessages.
        assertFalse(prefs("StartMessages").contains("4"))
        // none active: nothing
        server.store.startMessages.clear()
        assertTrue(afterFetch { PeriodicalStartOps.showStartMessage(host) }.isEmpty())
    }

    @Test
    fun j1_rateBlockAndSubscribeMessageFollowTheirTimersAndAnswers() {
        val host = AppHost.launch(AboutActivity::class.java)
        val settings = prefs("UserSettings")
        // Stores now minus the given days in milliseconds. For example, 3.1 days gives now − 3.1 ×
        // DAY, which is just past the 3-day wait.
        fun daysAgo(key: String, days: Double) = settings.edit().putLong(key, System.currentTimeMillis() - (days * DAY).toLong()).commit()
        fun rate(stars: Float): MaterialDialog {
            val d = PeriodicalStartOps.showRateBlock(host)!!
            // Setting the rating is enough to act on it: the block closes at once, with no button
            // pressed.
            d.view.findViewById<RatingBar>(R.id.ratingBar).rating = stars
            assertFalse(d.isShowing)
            return d
        }

        // first open: only the time; the block waits 3 days
        assertNull(PeriodicalStartOps.showRateBlock(host))
        assertNull(PeriodicalStartOps.showRateBlock(host))
        daysAgo("rate__first_open", 3.1)
        // "later" starts the wait again
        PeriodicalStartOps.showRateBlock(host)!!.press(WhichButton.POSITIVE)
        assertNull(PeriodicalStartOps.showRateBlock(host))
        // a middling rating goes to the server only, and the block is not shown again
        daysAgo("rate__first_open", 4.0)
        rate(3f)
        // The rating reaches the server as the float's text, so 3 stars become "3.0".
        assertTrue(AppHost.waitFor(10000) { me.appRates["android_rate"] == "3.0" })
        assertNull(dialogWith(app.getString(R.string.rate_goto_gplay)))
        // After a rating the block stays hidden; the next step clears rate__not_showing_me to let
        // it show again.
        assertNull(PeriodicalStartOps.showRateBlock(host))
        // a top rating also leads to the store
        settings.edit().putBoolean("rate__not_showing_me", false).commit()
        rate(5f)
        dialogWith(app.getString(R.string.rate_goto_gplay))!!.press(WhichButton.POSITIVE)
        assertTrue(started(view(market)) != null)
        assertTrue(AppHost.waitFor(10000) { me.appRates["android_rate"] == "5.0" })
        // "don't show me" ends it
        settings.edit().putBoolean("rate__not_showing_me", false).commit()
        // The negative button leaves the block hidden for every later call.
        PeriodicalStartOps.showRateBlock(host)!!.press(WhichButton.NEGATIVE)
        assertNull(PeriodicalStartOps.showRateBlock(host))

        // the subscribe message: at most every 48 hours, its page from the server
        assertNull(PeriodicalStartOps.showSubscribeMessage(host))
        assertNull(PeriodicalStartOps.showSubscribeMessage(host))
        daysAgo("subs-message-show-long", 2.1)
        val subs = PeriodicalStartOps.showSubscribeMessage(host)!!
        // The web view loads the server's subscribe page, which the app asks for in English.
        assertEquals("${server.url}/api/v1/message/subscribe/eng", shadowOf(subs.getCustomView() as WebView).lastLoadedUrl)
        subs.press(WhichButton.POSITIVE)
        assertEquals(SubsListActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        // Showing the message restarts the 48-hour gap.
        assertNull(PeriodicalStartOps.showSubscribeMessage(host))
    }

    // ---- J2 ---------------------------------------------------------------------------------------

    @Test
    fun j2_newsShowsTheServersTitleAndContent() {
        val a = AppHost.launch(NewsActivity::class.java, Intent().putExtra("news_id", "1"))
        assertTrue(AppHost.waitFor(15000) { text(a, R.id.newsTitle) == "New narrators" })
        // The content goes to the web view as raw HTML through loadData, not as a URL.
        assertEquals("<p>Two narrators joined the library this month.</p>",
            shadowOf(a.findViewById<WebView>(R.id.newsContent)).lastLoadData.data)
        // up goes to the main screen
        a.onSupportNavigateUp()
        assertEquals(BasicActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
    }

    @Test
    fun j2_newsTheServerDoesNotHaveLeadsToTheMainScreen() {
        // The server has no news with id 99. The screen then finishes itself and opens the main
        // screen.
        val a = AppHost.launch(NewsActivity::class.java, Intent().putExtra("news_id", "99"))
        assertTrue(AppHost.waitFor(15000) { a.isFinishing })
        assertEquals(BasicActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
    }

    // ---- J3 ---------------------------------------------------------------------------------------

    @Test
    fun j3_aboutShowsTheVersionTheCopyrightAndOpensEachLink() {
        val a = AppHost.launch(AboutActivity::class.java)
        // The installed version is 1.0, and the screen prefixes it with "v. ".
        assertEquals("v. 1.0", text(a, R.id.appVersion))
        a.findViewById<View>(R.id.copyright).performClick()
        assertTrue(dialogWith(app.getString(R.string.copyright_message_title))!!.isShowing)

        for ((id, url) in listOf(R.id.faq to "https://support.sample-reader.example/kb/index.php",
                R.id.privacyPolicy to "https://sample-reader.example/about/privacy-policy",
                R.id.telegramChannel to "https://t.me/sample_reader")) {
            a.findViewById<View>(id).performClick()
            // The URL is passed as the failure message, so a failing link names itself.
            assertTrue(url, view(url)(AppHost.nextStarted()!!))
        }
        // Both mail buttons open the ticket form, differing only in the support_type extra.
        for ((id, type) in listOf(R.id.emailWriteBnt to "feedback", R.id.supportEmail to "support")) {
            a.findViewById<View>(id).performClick()
            val ticket = AppHost.nextStarted()!!
            assertEquals(SupportTicketActivity::class.java.name, ticket.component!!.className)
            assertEquals(type, ticket.getStringExtra("support_type"))
        }
    }

    // ---- J4 ---------------------------------------------------------------------------------------

    private fun ticket(type: String, subject: String, message: String): SupportTicketActivity {
        // The type extra picks the screen's title, and that same type is sent with the ticket.
        val a = AppHost.launch(SupportTicketActivity::class.java, Intent().putExtra("support_type", type))
        a.subject.editText!!.setText(subject)
        a.message.setText(message)
        return a
    }

    @Test
    fun j4_supportTicketReachesTheServerWithTheDevicesFacts() {
        val a = ticket("support", "Playback", "The second chapter stops.")
        assertEquals(app.getString(R.string.support_type_support), a.supportActionBar!!.title)
        a.findViewById<View>(R.id.send_btn).performClick()
        var done: MaterialDialog? = null
        assertTrue(AppHost.waitFor(15000) { done = dialogWith(app.getString(R.string.support_final_message)); done != null })
        val t = server.store.tickets.single()
        assertEquals("support", t.type)
        assertEquals(1001L, t.userId)
        assertEquals("Playback", t.fields["subject"])
        assertTrue(t.fields["message"]!!.contains("The second chapter stops."))
        // Of the device facts, only these two have fixed values. The others vary by environment
        // and are checked only for being present.
        assertEquals(mapOf("os_type" to "android", "app_version" to "1.0"), t.fields.filterKeys { it == "os_type" || it == "app_version" })
        assertTrue(t.fields["rooted"] in setOf("true", "false"))
        assertTrue(listOf("free_space", "free_ram", "os_version", "manufacturer", "model").all { t.fields[it] != null })
        // With no screenshot attached, no image field is sent.
        assertNull(t.fields["image"])
        // Dismissing the confirmation closes the ticket screen.
        done!!.press(WhichButton.NEGATIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    fun j4_screenshotIsSentEmptyFieldsAreRefusedAndAFailureIsSaid() {
        // a picked screenshot goes along as a data URI, and its name is shown
        File(app.cacheDir, "screen.png").outputStream().use {
            // A 40×30 PNG written where ScreenshotProvider.openFile reads it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Registers the provider under the authority used in the pick results below.
        Robolectric.setupContentProvider(ScreenshotProvider::class.java, "com.alvolia.andrapp.test.screens")
        val a = ticket("feedback", "Idea", "A dark theme, please.")
        assertEquals(app.getString(R.string.support_type_feedback), a.supportActionBar!!.title)
        a.findViewById<View>(R.id.addImage).performClick()
        val pick = AppHost.nextStarted()!!
        assertEquals(Intent.ACTION_PICK, pick.action)
        // Answers the picker as the gallery would, with a content URI on the test authority.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.alvolia.andrapp.test.screens/1")))
        assertEquals("screen.png", text(a, R.id.attachedImage))
        a.findViewById<View>(R.id.send_btn).performClick()
        assertTrue(AppHost.waitFor(15000) { server.store.tickets.isNotEmpty() })
        val sent = server.store.tickets.single()
        assertEquals("feedback", sent.type)
        // The stub server records the image only as "<N chars>". Parsing N and comparing it with
        // the data-URI prefix length proves that an encoded payload followed the prefix.
        assertTrue(sent.fields["image"]!!.removePrefix("<").removeSuffix(" chars>").toInt() > "data:image/png;base64,".length)

        // a removed screenshot is not sent
        val b = ticket("support", "Again", "Without the picture.")
        b.findViewById<View>(R.id.addImage).performClick()
        shadowOf(b).receiveResult(AppHost.nextStarted()!!, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.alvolia.andrapp.test.screens/1")))
        b.findViewById<View>(R.id.removeImage).performClick()
        // Removing the image also hides its remove button.
        assertFalse(shown(b, R.id.removeImage))
        b.findViewById<View>(R.id.send_btn).performClick()
        assertTrue(AppHost.waitFor(15000) { server.store.tickets.size == 2 })
        assertNull(server.store.tickets[1].fields["image"])

        // an empty subject or message is refused on the device
        for ((subject, message) in listOf("" to "Text", "Subject" to "")) {
            // Each case fills one field and leaves the other empty; both are refused before any
            // request is made.
            ticket("support", subject, message).findViewById<View>(R.id.send_btn).performClick()
            assertEquals(app.getString(R.string.error_field_required), toast())
        }
        // The count is still two, so the refused tickets never reached the server.
        assertEquals(2, server.store.tickets.size)

        // the server does not take it: the user is told, and the screen closes
        server.maintenance = true
        val c = ticket("support", "Later", "Try again.")
        c.findViewById<View>(R.id.send_btn).performClick()
        var failed: MaterialDialog? = null
        assertTrue(AppHost.waitFor(15000) { failed = dialogWith(app.getString(R.string.wrong_try_later)); failed != null })
        failed!!.press(WhichButton.NEGATIVE)
        assertTrue(c.isFinishing)
        assertEquals(2, server.store.tickets.size)
    }

    // ---- J5 ---------------------------------------------------------------------------------------

    private fun spotlight(a: Activity): SpotlightView? {
        // Hints are added as children of the window's decor view. The last one is taken because it
        // is the one on top.
        val decor = a.window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<SpotlightView>().lastOrNull()
    }

    /**
     * Taps through the hints a screen shows, each on the ring the overlay draws round its target
     * (where the target was when the hint showed: the page may still be laying out or scrolling);
     * gives the headings in order. A page rebuilt meanwhile may show a hint twice: it counts once.
     */
    private fun tapThrough(a: Activity): List<String> {
        val seen = ArrayList<String>()
        while (true) {
            val spot = spotlight(a) ?: return seen.distinct()
            seen += texts(spot).first()
            // The ring is read from the overlay's private hole rectangle. The tap goes to its
            // centre, because the target view may have moved since the hint appeared.
            val ring = ReflectionHelpers.getField<RectF>(spot, "hole")
            // A lone ACTION_UP at the ring's centre is enough to dismiss the hint.
            spot.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, ring.centerX(), ring.centerY(), 0))
            // Waits for the overlay to leave the window before looking for the next hint. A hint
            // that stays fails with its heading.
            assertTrue("the hint ${seen.last()} stays", AppHost.waitFor(5000) { spot.parent == null })
        }
    }

    @Test
    fun j5_mainScreenHintsShowOnceInOrderAndAreRemembered() {
        val a = AppHost.launch(BasicActivity::class.java)
        assertTrue(AppHost.waitFor(30000) { spotlight(a) != null })
        val order = tapThrough(a)
        // Each hint seen is stored under its own key in spotlight_view_preferences.
        assertEquals(listOf("Book lists", "Sorting", "Filter"), order)
        assertTrue(listOf("pager_lern4", "sort_lern4", "filter_lern4").all { prefs("spotlight_view_preferences").getBoolean(it, false) })

        // the next start passes over the seen hints, and then marks the screen done
        val again = AppHost.launch(BasicActivity::class.java)
        // The second launch finds all three hints seen, shows none, and marks the screen finished
        // in AppCache.
        assertTrue(AppHost.waitFor(30000) { prefs("AppCache").getBoolean("onb_basic_activity", false) })
        assertNull(spotlight(again))
    }

    @Test
    fun j5_bookPageHintsSkipThoseSeenAndEndForTheScreen() {
        // Brings the database up to the current schema, as Downloads.start does, so the book page
        // can load book 101.
        JWTDBHelper(app).writableDatabase.let { DBUpdates.run(app, it, 0, DBContract.DB_VERSION); it.close() }
        // the comments hint was seen on another screen
        prefs("spotlight_view_preferences").edit().putBoolean("comment_book4", true).commit()
        val a = AppHost.launch(BookActivity::class.java, Intent().putExtra("book_id", 101L))
        // The first hint may appear before the page has loaded. Tapping starts only after both the
        // hint and the content are ready.
        assertTrue(AppHost.waitFor(20000) { spotlight(a) != null })
        assertTrue(AppHost.waitFor(20000) { a.book != null && a.bookContent.visibility == View.VISIBLE })
        val order = tapThrough(a)
        assertEquals(listOf("Download", "My books", "Rating", "Series"), order)
        assertTrue(prefs("AppCache").getBoolean("onb_book_activity", false))
        // Another book is used, so the check covers the whole screen rather than one book:
        // onb_book_activity suppresses the hints for every book page.
        val again = AppHost.launch(BookActivity::class.java, Intent().putExtra("book_id", 104L))
        assertTrue(AppHost.waitFor(20000) { again.book != null && again.bookContent.visibility == View.VISIBLE })
        assertNull(spotlight(again))
    }
}
