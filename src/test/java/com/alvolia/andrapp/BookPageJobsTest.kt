/*
 * Drives the book page and the screens it opens through a Robolectric test run against a local
 * stub server. Each test starts from a fresh install: the database is created, the seeded user
 * signs in, billing is checked and My Books is synced before any page opens. The tests then act on
 * views, menus and dialogs the way a user would. They check three things: the server's in-memory
 * store, the local database helpers, and the intents the activities start. Helpers lay out lists
 * to find rows by their visible text, and they record media-session calls by swapping the
 * controller's binder for a recording proxy.
 */
package com.alvolia.andrapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.session.MediaController
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.alvolia.andrapp.database.helpers.AuthorsDBHelper
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.database.helpers.ReadersDBHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper
import com.alvolia.andrapp.database.models.UserSavedPositionModel
import com.alvolia.andrapp.database.ops.DBContract
import com.alvolia.andrapp.database.ops.DBUpdates
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.stubserver.BookRec
import com.alvolia.stubserver.CommentRec
import com.alvolia.stubserver.StubServer
import com.alvolia.stubserver.Subscription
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Collections

/** The book page (BookActivity) and the screens it opens: jobs C1-C10. */
@RunWith(RobolectricTestRunner::class)
class BookPageJobsTest {
    private lateinit var server: StubServer
    /**
     * A getter rather than a stored value, so every use reads the current `AppHost.app`.
     */
    private val app get() = AppHost.app
    /**
     * The user the setup signs in; tests change this record to move plans or My Books on the
     * server side, and `!!` fails the test at once if the seed lacks it.
     */
    private val me get() = server.store.users[1001]!!

    @Before
    fun setUp() {
        // The server is started before anything touches the app, because the database setup and
        // sign-in below talk to it.
        server = AppHost.start()
        // What the app's first start does (SplashActivity.runDbUpdates on a new install), then the login
        // screen's sign-in: auth, billing check, sync of My Books (101, 104 for the seeded user).
        JWTDBHelper(app).writableDatabase.let { DBUpdates.run(app, it, 0, DBContract.DB_VERSION); it.close() }
        AppHost.signIn()
        BillingOps(app).fullCheck()
        UserSyncProcessing(app).sync()
        // Four local tracks for book 104 stand for a finished sync, since `sync()` may return
        // before its work lands; on timeout `check` throws, so no test runs on a half-filled
        // database.
        check(AppHost.waitFor(20000) { TracksDBHelper(app).readAllByBook(104).size == 4 }) { "sync did not finish" }
    }

    @After
    fun tearDown() = server.stop()

    /** Opens the book page as a list does (Long extra "book_id") and waits for its content. */
    private fun open(bookId: Long): BookActivity {
        val a = AppHost.launch(BookActivity::class.java, Intent().putExtra("book_id", bookId))
        // Both conditions are needed: the id match rules out a page still showing an earlier book,
        // and the visible content means its views are filled.
        check(AppHost.waitFor(20000) { a.book?.id == bookId && a.bookContent.visibility == View.VISIBLE }) { "book $bookId did not load" }
        return a
    }

    private fun subscribe(plan: String) {
        // Writes the plan straight into the server's user record. `fullCheck` then has to pick it
        // up, and `check` throws if it reports failure, so later pages see the new plan.
        me.subscription = Subscription(plan, "2099-01-01 00:00:00", false, false)
        check(BillingOps(app).fullCheck())
    }

    /**
     * A null active network is what the app's connectivity check sees as offline; it stays so for
     * the rest of that test.
     */
    private fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun MaterialDialog.press(which: WhichButton) = getActionButton(which).performClick()

    /**
     * Collects trimmed texts depth-first, in child order. An invisible view hides its whole
     * subtree, so text under a gone or invisible parent never counts as shown.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString().trim())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lays a list out as the screen would and gives the row showing [text]. */
    private fun row(rv: RecyclerView, text: String): View {
        // A RecyclerView only creates child rows during layout, so without this measure and layout
        // pass `childCount` would be zero; the exact 1080×4000 size leaves room for every row
        // these tests look for.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        // Returns the first laid-out row whose visible texts contain an exact match; `first`
        // throws if no row has it, so a missing row fails the test here.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in texts(it) }
    }

    /**
     * The calls a screen's media controller sends to the session: the system's part, which
     * Robolectric leaves out (its session binder drops them), recorded as [name, package, args...].
     */
    private fun sessionCalls(controller: MediaControllerCompat): MutableList<List<Any?>> {
        // Synchronized because the proxy may be called off the test thread while the test reads
        // the list.
        val calls = Collections.synchronizedList(mutableListOf<List<Any?>>())
        val fwk = controller.mediaController as MediaController
        // `mSessionBinder` is private in `MediaController`, so reflection is the only way to reach
        // and replace it; the original is kept to forward to.
        val field = MediaController::class.java.getDeclaredField("mSessionBinder").apply { isAccessible = true }
        val system = field.get(fwk)
        val iface = Class.forName("android.media.session.ISessionController")
        // The proxy records a call before forwarding it, and only for methods returning void:
        // commands such as play or seekTo. Value-returning queries pass through unrecorded, and
        // every call still reaches the original binder with its result returned unchanged.
        field.set(fwk, Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, args ->
            if (m.returnType == Void.TYPE) calls += listOf<Any?>(m.name) + (args?.toList() ?: emptyList())
            m.invoke(system, *(args ?: emptyArray()))
        })
        return calls
    }

    private fun comment(id: Long, userId: Long, bookId: Long, text: String) {
        // Writing into the store by id overwrites any comment already under that id; the tests use
        // an id far above the seeded ones.
        server.store.comments[id] = CommentRec(id, userId, "book", bookId, text, 0, "2024-02-01 10:00:00", "2024-02-01 10:00:00")
    }

    // ---- the jobs ----------------------------------------------------------------------------

    @Test
    fun c1_bookPageShowsTheBookAndItsLinks() {
        val a = open(101)
        val shownTexts = AppHost.texts(a)
        // Every one of these strings must appear somewhere in the page's visible texts; the
        // assertion message prints the full list to show what was there instead.
        for (t in listOf("The Salt Road", "Mira Holt", "Clara Moss", "Fantasy", "The Salt Roads", "A caravan crosses the salt flats.", "Prologue", "Night Camp"))
            assertTrue("$t in $shownTexts", t in shownTexts)
        assertEquals("1", text(a, R.id.book_series_num))
        assertEquals("3", text(a, R.id.bookActivity_book_chapters))
        assertEquals("2", text(a, R.id.book_comment_count))
        assertEquals(4.5f, a.findViewById<RatingBar>(R.id.book_rating).rating, 0.01f)
        // Book 101 is in the seeded user's My Books from setup, so the button offers removal, and
        // the saved place gives "continue" rather than "start".
        assertEquals(a.getString(R.string.remove_from_my_books), text(a, R.id.bookActivity_add_remove_mybooks))
        assertEquals(a.getString(R.string.continue_listening), text(a, R.id.bookActivity_start_continue_list))

        val genre = a.findViewById<ViewGroup>(R.id.book_genres).getChildAt(0)
        genre.performClick()
        // `nextStarted` returns the next intent the app started; the first genre chip must open
        // the genre list keyed by its name.
        AppHost.nextStarted()!!.let { assertEquals(GenreBooks::class.java.name, it.component!!.className); assertEquals("Fantasy", it.getStringExtra("genre_name")) }
        a.findViewById<View>(R.id.show_all_books_in_series).performClick()
        assertEquals(31L, AppHost.nextStarted()!!.getLongExtra("series_id", 0))
        a.findViewById<View>(R.id.otherVersions).performClick()
        val versions = dialog().view.findViewById<ListView>(R.id.listview)
        // `performItemClick` needs a row view; one is built from the adapter for position 0, the
        // first other version of this book.
        versions.performItemClick(versions.adapter.getView(0, null, versions), 0, 0)
        AppHost.nextStarted()!!.let { assertEquals(BookActivity::class.java.name, it.component!!.className); assertEquals(108L, it.getLongExtra("book_id", 0)) }

        // Pull-to-refresh: the listener the page set rebuilds it from the server.
        comment(900, 1002, 101, "Fresh comment")
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so it is read
        // by reflection and called directly instead of simulating a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // Turning the spinner on first lets the wait below prove the page turns it off when the
        // rebuild ends.
        swipe.isRefreshing = true
        listener.onRefresh()
        // The comment added above makes the server count three, so "3" shows the page really
        // re-read the server rather than redrawing its cached book.
        assertTrue(AppHost.waitFor(15000) { text(a, R.id.book_comment_count) == "3" && !swipe.isRefreshing })
    }

    @Test
    fun c2_demoButtonPlaysTheSampleAndStops() {
        val sample = DataSource.toDataSource("${server.url}/storage/audio/samples/102.mp3")
        // Registers a two-second sample that prepares without delay, so the play and completion
        // paths below run without a real audio source.
        ShadowMediaPlayer.addMediaInfo(sample, ShadowMediaPlayer.MediaInfo(2000, 0))
        val a = open(102)
        val demo = a.findViewById<View>(R.id.playDemoBTN)
        assertTrue(demo.visibility == View.VISIBLE)

        demo.performClick()
        assertTrue(AppHost.waitFor { a.isDemoPlaying })
        assertTrue(shadowOf(a.demoPlayer).isReallyPlaying)
        // A second click while playing is a stop: the player is released at once (state END) and
        // the playing flag clears.
        demo.performClick()
        assertFalse(a.isDemoPlaying)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(a.demoPlayer).state)

        // Played to its end, the sample releases the player and the button can start again.
        demo.performClick()
        assertTrue(AppHost.waitFor { a.isDemoPlaying })
        // Advancing the main looper by three seconds passes the two-second length set above, so
        // the completion callback fires and releases the player without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(a.isDemoPlaying)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(a.demoPlayer).state)
    }

    @Test
    fun c3_addToAndRemoveFromMyBooks() {
        val a = open(106)
        val button = a.findViewById<TextView>(R.id.bookActivity_add_remove_mybooks)
        assertEquals(a.getString(R.string.add_to_my_books), button.text.toString())
        // Adding must bring in everything the book needs offline: its two tracks plus its author
        // and reader records, all awaited together.
        button.performClick()
        assertTrue(AppHost.waitFor(15000) {
            TracksDBHelper(app).readAllByBook(106).size == 2 && AuthorsDBHelper(app).read(13) != null && ReadersDBHelper(app).read(23) != null
        })
        assertTrue(106L in me.mustListen)
        assertTrue(BooksBDHelper(app).read(106) != null)
        assertTrue(AppHost.waitFor { a.findViewById<TextView>(R.id.bookActivity_add_remove_mybooks).text.toString() == a.getString(R.string.remove_from_my_books) })

        // A free user now has three books: a fourth meets the subscription prompt.
        val b = open(107)
        b.findViewById<View>(R.id.bookActivity_add_remove_mybooks).performClick()
        assertTrue(b.getString(R.string.max_3_mybooks_in_free) in texts(dialog().view))
        dialog().press(WhichButton.POSITIVE)
        assertEquals(SubsListActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        // The prompt must stop the add: 107 is not sent to the server's list.
        assertFalse(107L in me.mustListen)

        a.findViewById<View>(R.id.bookActivity_add_remove_mybooks).performClick()
        // Removal asks for confirmation; only the positive button removes the book, its tracks,
        // and its server entry.
        dialog().press(WhichButton.POSITIVE)
        assertTrue(AppHost.waitFor(15000) { BooksBDHelper(app).read(106) == null && 106L !in me.mustListen })
        assertTrue(TracksDBHelper(app).readAllByBook(106).isEmpty())
        assertTrue(AppHost.waitFor { a.findViewById<TextView>(R.id.bookActivity_add_remove_mybooks).text.toString() == a.getString(R.string.add_to_my_books) })
    }

    @Test
    fun c4_markListenedAndUnlistened() {
        val a = open(101)
        assertFalse(shown(a, R.id.listenedIndicator))
        shadowOf(a).clickMenuItem(R.id.set_listened)
        // The indicator and both stores are checked, because the menu action updates the server
        // list and the local table separately.
        assertTrue(AppHost.waitFor(10000) { shown(a, R.id.listenedIndicator) })
        assertTrue(101L in me.listened && ListenedBooksDBHelper(app).checkListened(101))
        shadowOf(a).clickMenuItem(R.id.set_unlistened)
        assertTrue(AppHost.waitFor(10000) { !shown(a, R.id.listenedIndicator) })
        assertFalse(101L in me.listened || ListenedBooksDBHelper(app).checkListened(101))
    }

    @Test
    fun c5_rateSendsTheThreeRatingsAndShowsThem() {
        val a = open(104)
        val rate = a.findViewById<TextView>(R.id.leaveRatingBtn)
        assertEquals(a.getString(R.string.leave_rating), rate.text.toString())
        rate.performClick()
        val d = dialog()
        // Three ratings in one dialog: book, author and reader, set to distinct values so a
        // swapped field would show.
        d.view.findViewById<RatingBar>(R.id.ratingB_book).rating = 4f
        d.view.findViewById<RatingBar>(R.id.ratingB_author).rating = 3f
        d.view.findViewById<RatingBar>(R.id.ratingB_reader).rating = 5f
        d.press(WhichButton.POSITIVE)
        assertTrue(AppHost.waitFor(10000) { a.userRate != null })
        // `single` fails if the submit created more than one record for this user and book, or
        // none.
        val r = server.store.ratings.single { it.userId == 1001L && it.bookId == 104L }
        assertEquals(listOf(4, 3, 5), listOf(r.rating, r.ratingAuthor, r.ratingReader))
        assertEquals(a.getString(R.string.update_book_rating), rate.text.toString())

        rate.performClick()
        val again = dialog().view
        // Reopening the dialog after rating must prefill it with the values just sent, in the same
        // book, author, reader order.
        assertEquals(listOf(4f, 3f, 5f), listOf(R.id.ratingB_book, R.id.ratingB_author, R.id.ratingB_reader).map { again.findViewById<RatingBar>(it).rating })
    }

    @Test
    fun c6_shareSendsTheBookUrl() {
        val a = open(101)
        shadowOf(a).clickMenuItem(R.id.share_book)
        val chooser = AppHost.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the server's book URL built from the id and the title's slug; it is
        // wrapped in a chooser rather than sent directly.
        assertEquals("${server.url}/book/101--the-salt-road", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun c7_complaintOpensTheComplaintPage() {
        val a = open(101)
        shadowOf(a).clickMenuItem(R.id.book_complaint)
        // The complaint menu first asks for confirmation; only the positive button opens the
        // external page.
        dialog().press(WhichButton.POSITIVE)
        val view = AppHost.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://support.example/open.php", view.dataString)
    }

    @Test
    fun c8_coverOpensTheFullCover() {
        val a = open(101)
        a.findViewById<View>(R.id.bookActivity_book_cover).performClick()
        val intent = AppHost.nextStarted()!!
        assertEquals(101L, intent.getLongExtra("book_id", 0))
        // The viewer is launched from the captured intent; it must not finish at once, which would
        // point to a missing or unknown book id.
        val viewer = AppHost.launch(intent) as ImageViewerActivity
        assertFalse(viewer.isFinishing)
        assertEquals("The Salt Road", viewer.supportActionBar!!.title)
        // the server's full-size cover
        assertTrue(AppHost.waitFor(10000) { viewer.findViewById<ImageView>(R.id.mBigImage).drawable != null })
    }

    @Test
    fun c9_commentsListPostReplyEditDeleteAndReport() {
        val page = open(101)
        page.findViewById<View>(R.id.book_comments).performClick()
        // The comments screen is started by the page and launched here from the captured intent so
        // its views can be driven.
        val a = AppHost.launch(AppHost.nextStarted()!!) as CommentsActivity
        assertTrue(AppHost.waitFor(10000) { a.comments != null })
        val list = a.findViewById<RecyclerView>(R.id.commentsContainer)
        // Throws if the seeded comment is not among the laid-out rows, so the list really shows
        // the server's comments before anything is posted.
        row(list, "Lovely opening chapter.")

        fun send(text: String) {
            a.commentInput.setText(text)
            a.sendButton.performClick()
            // Waits for both sides: the server store got the text and the screen's own list shows
            // it, so later row lookups can find it.
            assertTrue(AppHost.waitFor(10000) { server.store.comments.values.any { it.text == text } && a.comments!!.any { it.comment == text } })
        }
        send("Nice pacing here.")
        // Reply to another user's comment: the input is prefilled with the author's name.
        row(list, "Lovely opening chapter.").findViewById<View>(R.id.commentOptions).performClick()
        // The options button opens a context menu; the menu item is passed straight to
        // `onContextItemSelected` since Robolectric does not show it.
        a.onContextItemSelected(RoboMenuItem(R.id.comment_reply))
        assertEquals("Sam Second, ", a.commentInput.text.toString())
        send("Sam Second, indeed.")
        // A reply made this way is stored under the seeded comment with id 1, the same one
        // reported below.
        assertEquals(1L, server.store.comments.values.single { it.text == "Sam Second, indeed." }.parentId)
        // Report it.
        row(list, "Lovely opening chapter.").findViewById<View>(R.id.commentOptions).performClick()
        a.onContextItemSelected(RoboMenuItem(R.id.comment_strike))
        dialog().press(WhichButton.POSITIVE)
        // A report adds the current user's id to the comment's strikes set on the server.
        assertTrue(AppHost.waitFor(10000) { 1001L in server.store.comments[1]!!.strikes })

        // Edit the own comment on its own screen, then delete it.
        val mine = server.store.comments.values.single { it.text == "Nice pacing here." }
        row(list, "Nice pacing here.").findViewById<View>(R.id.commentOptions).performClick()
        a.onContextItemSelected(RoboMenuItem(R.id.comment_edit))
        val edit = AppHost.launch(AppHost.nextStarted()!!) as CommentEditActivity
        assertTrue(AppHost.waitFor(10000) { edit.editCommentView.text.toString() == "Nice pacing here." })
        edit.editCommentView.setText("Nice pacing, mostly.")
        shadowOf(edit).clickMenuItem(R.id.comment_apply_edit)
        // Applying the edit closes the edit screen, which then starts a fresh comments screen,
        // picked up next as `back`.
        assertTrue(AppHost.waitFor(10000) { edit.isFinishing })
        assertEquals("Nice pacing, mostly.", mine.text)
        val back = AppHost.launch(AppHost.nextStarted()!!) as CommentsActivity
        assertTrue(AppHost.waitFor(10000) { back.comments?.any { it.comment == "Nice pacing, mostly." } == true })
        row(back.findViewById(R.id.commentsContainer), "Nice pacing, mostly.").findViewById<View>(R.id.commentOptions).performClick()
        back.onContextItemSelected(RoboMenuItem(R.id.comment_remove))
        dialog().press(WhichButton.POSITIVE)
        // Deletion must drop the comment both from the server store and from the refreshed
        // screen's list.
        assertTrue(AppHost.waitFor(10000) { mine.id !in server.store.comments && back.comments!!.none { it.id == mine.id } })
    }

    @Test
    fun c10_bookmarksDialogPlaysTheChosenBookmark() {
        val a = open(101)
        // Recording starts before the dialog opens, so every command the bookmark choice sends is
        // caught.
        val calls = sessionCalls(a.mMediaController!!)
        shadowOf(a).clickMenuItem(R.id.show_bookmarks)
        assertTrue(AppHost.waitFor(10000) { a.bookmarksList?.isShowing == true })
        row(a.bookmarksList!!.getRecyclerView(), "Crossing starts").performClick()
        dialog().press(WhichButton.POSITIVE)
        assertTrue(AppHost.waitFor(10000) { calls.any { it[0] == "play" } })
        // Track 10102 from five seconds before the bookmark's 2-s mark, in milliseconds.
        assertEquals(listOf(listOf("playFromMediaId", "10102"), listOf("seekTo", -3000L), listOf("play")),
            calls.filter { it[0] in setOf("playFromMediaId", "seekTo", "play", "pause") }.map { c -> c.filterIndexed { i, _ -> i != 1 }.take(2) })
        assertTrue(AppHost.waitFor { !a.bookmarksList!!.isShowing })
    }

    // ---- rules and error paths ---------------------------------------------------------------

    @Test
    fun subscriberLockFollowsThePlan() {
        // Free user: a subscribers' book shows the lock and the demo; playing or adding it prompts.
        val free = open(102)
        // Book 102 is for subscribers; a free user sees the lock badge and the sample button
        // together.
        assertTrue(shown(free, R.id.subs_indicator) && shown(free, R.id.playDemoBTN))
        free.findViewById<View>(R.id.bookActivity_start_continue_list).performClick()
        assertTrue(free.getString(R.string.newbooks_only_for_subs) in texts(dialog().view))
        dialog().press(WhichButton.POSITIVE)
        assertEquals(SubsListActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        free.findViewById<View>(R.id.bookActivity_add_remove_mybooks).performClick()
        assertTrue(free.getString(R.string.newbooks_only_for_subs) in texts(dialog().view))
        // The prompt on adding must also block the add: the server list is unchanged.
        assertFalse(102L in me.mustListen)
        // A patrons' book sends a free user back to the main screen.
        val patron = AppHost.launch(BookActivity::class.java, Intent().putExtra("book_id", 108L))
        assertTrue(AppHost.waitFor(15000) { patron.isFinishing })
        assertEquals(BasicActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)

        subscribe("com.alvolia.andrapp.premium")
        val paid = open(102)
        // With the premium plan, neither the lock nor the sample shows; the lite plan below brings
        // both back, so the lock depends on the plan, not just on having one.
        assertFalse(shown(paid, R.id.subs_indicator) || shown(paid, R.id.playDemoBTN))
        subscribe("com.alvolia.andrapp.lite")
        val lite = open(102)
        assertTrue(shown(lite, R.id.subs_indicator) && shown(lite, R.id.playDemoBTN))
    }

    @Test
    fun lockedBookLeavesTheFreeUsersBooks() {
        // The locked book is put into the free user's list on the server and synced down, the
        // state the page must undo.
        me.mustListen += 102L
        UserSyncProcessing(app).sync()
        check(BooksBDHelper(app).read(102) != null)
        open(102)
        // Opening a locked page takes the book out of both the local table and the server's list.
        assertTrue(AppHost.waitFor(15000) { BooksBDHelper(app).read(102) == null && 102L !in me.mustListen })
    }

    @Test
    fun subscriberSeesTheDownloadSizeAndTheDownloadBroadcastRebuildsThePage() {
        subscribe("com.alvolia.andrapp.premium")
        val a = open(101)
        shadowOf(a).clickMenuItem(R.id.download_book)
        // Integer division truncates the byte size to whole MiB; for example, 5,500,000 bytes
        // gives 5, which must match the number the dialog shows.
        val megabytes = (server.store.bookSize(server.store.books[101]!!, "medium")!! / 1048576).toInt()
        // `as?` with an early `false` keeps polling while no MaterialDialog exists yet, instead of
        // throwing a cast error.
        assertTrue(AppHost.waitFor(10000) { String.format(a.getString(R.string.download_message), megabytes) in texts((ShadowDialog.getLatestDialog() as? MaterialDialog ?: return@waitFor false).view) })
        dialog().press(WhichButton.NEGATIVE)

        comment(900, 1002, 101, "Fresh comment")
        // A broadcast for another book must leave this page alone: the new server comment stays
        // unseen and the count stays "2".
        app.sendBroadcast(Intent(a.UPDATE_DOWNLOAD_STATE).putExtra("updated_book_id", 104L))
        // A wait with no condition, giving the page time to act on that broadcast before the count
        // is checked.
        AppHost.waitFor(3000)
        assertEquals("2", text(a, R.id.book_comment_count))
        // Marks book 101 as downloaded in the preferences before its own broadcast, so the rebuilt
        // page shows the downloaded indicator.
        app.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit().putBoolean("101", true).commit()
        app.sendBroadcast(Intent(a.UPDATE_DOWNLOAD_STATE).putExtra("updated_book_id", 101L))
        assertTrue(AppHost.waitFor(15000) { text(a, R.id.book_comment_count) == "3" })
        assertTrue(shown(a, R.id.downloadedIndicator))
    }

    @Test
    fun offlineAndFailedRequestsChangeNothing() {
        val a = open(104)
        // The server refuses the rating (maintenance): the user is told, nothing is stored.
        server.maintenance = true
        a.findViewById<View>(R.id.leaveRatingBtn).performClick()
        dialog().view.findViewById<RatingBar>(R.id.ratingB_book).rating = 2f
        dialog().press(WhichButton.POSITIVE)
        // A refused request reports a generic error toast and stores no rating for this user and
        // book.
        assertTrue(AppHost.waitFor(10000) { toast() == a.getString(R.string.wrong_try_later) })
        assertTrue(server.store.ratings.none { it.userId == 1001L && it.bookId == 104L })
        server.maintenance = false
        // Besides the server flag, the cached maintenance key in AppCache is removed, so later
        // steps in this test do not see the maintenance state.
        app.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().remove("server_maintaince").commit()

        // A book without bookmarks says so instead of an empty list.
        shadowOf(a).clickMenuItem(R.id.show_bookmarks)
        assertTrue(AppHost.waitFor(10000) { toast() == a.getString(R.string.bookmark_no_message) })
        // No dialog is created for an empty bookmark list; the toast takes its place.
        assertNull(a.bookmarksList)

        // Offline: rating, the sample and My Books stop at the no-network notice.
        val demoPage = open(102)
        offline()
        a.findViewById<View>(R.id.leaveRatingBtn).performClick()
        dialog().press(WhichButton.POSITIVE)
        assertEquals(a.getString(R.string.no_network), toast())
        // Resetting between steps makes each no-network check see only that step's toast.
        ShadowToast.reset()
        demoPage.findViewById<View>(R.id.playDemoBTN).performClick()
        assertEquals(a.getString(R.string.no_network), toast())
        assertFalse(demoPage.isDemoPlaying)
        ShadowToast.reset()
        a.findViewById<View>(R.id.bookActivity_add_remove_mybooks).performClick()
        assertEquals(a.getString(R.string.no_network), toast())
        // The offline remove attempt on 104 must leave it in the server list.
        assertTrue(104L in me.mustListen)
    }

    @Test
    fun aSavedPlaceInABookWithNoChaptersYetShowsContinue() {
        synchronized(server.store) {
            val b = server.store.books[101]!!
            // A new book copies book 101's authors, readers and genres so its page loads related
            // data, while its own chapter data stays empty.
            server.store.books[300] = BookRec(300, "Coming Soon", "coming-soon", "", b.authorIds, b.readerIds, b.genreIds, 0, 0.0,
                false, false, false, true, "2024-12-01", "2024-12-01 10:00:00", "2024-12-01 10:00:00", mutableSetOf(), emptyList())
        }
        UserSavedPositionDBHelper(app).insert(UserSavedPositionModel(300, 30001, 3, "2024-12-02 10:00:00", 0))
        // A saved place alone is enough for "continue" even though the book has no chapters to
        // list.
        assertEquals(app.getString(R.string.continue_listening), text(open(300), R.id.bookActivity_start_continue_list))
    }

    @Test
    fun demoErrorAndShortCommentsAreRefused() {
        // The sample cannot be played: the player reports an error as a device would.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${server.url}/storage/audio/samples/105.mp3"),
            ShadowMediaPlayer.MediaInfo(2000, -1))
        val a = open(105)
        a.findViewById<View>(R.id.playDemoBTN).performClick()
        // The error is fired by hand, as a device would report it, while the sample is being
        // prepared.
        shadowOf(a.demoPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004)
        assertEquals(a.getString(R.string.wrong_try_later), toast())
        assertFalse(a.isDemoPlaying)
        // After the error the button stays enabled, so the user can try the sample again.
        assertTrue(a.findViewById<View>(R.id.playDemoBTN).isEnabled)

        // A comment of two characters is not sent.
        val c = AppHost.launch(CommentsActivity::class.java, Intent().putExtra("book_id", 105L).putExtra("type", "book"))
        assertTrue(AppHost.waitFor(10000) { c.comments != null })
        val before = server.store.comments.size
        c.commentInput.setText("ok")
        c.sendButton.performClick()
        // Waits without a condition so a wrongly sent comment would have time to reach the store
        // before the count is compared.
        AppHost.waitFor(2000)
        assertEquals(before, server.store.comments.size)
    }
}
