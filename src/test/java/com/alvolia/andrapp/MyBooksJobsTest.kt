/*
 * Robolectric tests that drive the app's My books screen, its bookmarks tab, one book's bookmarks
 * screen and shared-bookmark links from start to finish against an in-process StubServer. Each
 * test seeds the server's store, usually calls sync so the local database holds the user's books,
 * launches a screen, taps through it, and then checks both the screen and the store. Helpers find
 * RecyclerView rows by their text, pick items from the context menu held in the latest framework
 * dialog, and tap MaterialDialog buttons. Two shadow classes record media-session transport calls
 * and started task stacks, which the framework does not record. Wherever a result can appear
 * later, the checks poll through AppHost.waitFor.
 */
package com.alvolia.andrapp

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.media.session.MediaController
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.fragments.BookmarksListFragment
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.stubserver.BookRec
import com.alvolia.stubserver.BookmarkRec
import com.alvolia.stubserver.StubServer
import com.alvolia.stubserver.TrackRec
import com.app.adprogressbarlib.AdCircleProgress
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.util.DataSource

/** My books and bookmarks (JOBS.md E1–E4) against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MyBooksJobsTest {
    /**
     * Replaced in every setUp and stopped in tearDown, so no test sees another test's server or
     * store.
     */
    private lateinit var server: StubServer
    private val app = AppHost.app
    /**
     * store and me are getters, not stored vals, so they read the current test's server. A val
     * would touch the lateinit server when the instance is built, before setUp, and throw.
     */
    private val store get() = server.store
    /**
     * The !! throws if the store has no user 1001. Every test treats that user as the signed-in
     * one.
     */
    private val me get() = store.users[1001L]!!

    /**
     * The server must be running before signIn, and both must happen before any sync or launch in
     * a test.
     */
    @Before fun setUp() { server = AppHost.start(); AppHost.signIn() }
    @After fun tearDown() { server.stop() }

    /** What the app does after signing in: the user row and the user's books into the local database. */
    private fun sync() = UserSyncProcessing(app).sync()

    // ---- what the user sees and taps ----

    private fun Dialog.texts(): List<String> {
        // Collects text depth-first from the decor view. A view that is not VISIBLE ends its whole
        // subtree, so hidden labels are skipped. Buttons are TextViews, so their labels are
        // collected too, while blank texts are left out.
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // The !! throws for a dialog that has no window.
        walk(window!!.decorView)
        return out
    }

    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
    /**
     * Returns the first laid-out row whose text under textId matches exactly, or null. Callers
     * poll that null in waitFor until a load has bound the row.
     */
    private fun row(rv: RecyclerView, textId: Int, text: String): View? =
        rows(rv).firstOrNull { it.findViewById<TextView>(textId)?.text?.toString() == text }
    /**
     * Fails with an exception rather than returning false if the row has no view with that id.
     */
    private fun visible(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE

    /** The context menu the long press opened (the framework's menu dialog): its visible items. */
    private fun menuItems(): List<MenuItem> {
        // Assumes the newest dialog is the AlertDialog that a long press or context icon opened.
        // Any other dialog makes the cast throw.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as MenuItem }
    }
    private fun pickMenu(itemId: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Matches the menu item by id, not title, and fails with "menu item shown" if the item is
        // absent or hidden.
        val pos = menuItems().indexOfFirst { it.itemId == itemId }
        assertTrue("menu item shown", pos >= 0)
        // Clicks the adapter position as the list would, passing no child view.
        list.performItemClick(null, pos, list.adapter.getItemId(pos))
    }
    /**
     * Throws unless the newest dialog is a MaterialDialog, so call it right after the action that
     * opens one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    /**
     * Searches every shown dialog and keeps only those still showing. lastOrNull means the newest
     * match wins when one text appears in several dialogs.
     */
    private fun dialogWith(text: String) =
        ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().lastOrNull { it.isShowing && text in it.texts() }
    private fun shown(text: String) = dialogWith(text) != null
    private fun MaterialDialog.tap(which: WhichButton) = getActionButton(which).performClick()

    /**
     * Launches the main screen and switches its bottom navigation to My books. Callers sync first
     * when rows are expected.
     */
    private fun myBooks(): BasicActivity {
        val a = AppHost.launch(BasicActivity::class.java)
        a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.my_books
        return a
    }

    private fun bookmarksTab(a: BasicActivity): BookmarksListFragment {
        // Page 1 of pagerMain is the bookmarks tab, as the back-navigation test asserts. The
        // fragment is created after the page change, so it is polled; first() throws if it never
        // appears.
        a.findViewById<ViewPager>(R.id.pagerMain).currentItem = 1
        AppHost.waitFor(3000) { a.supportFragmentManager.fragments.any { it is BookmarksListFragment } }
        return a.supportFragmentManager.fragments.filterIsInstance<BookmarksListFragment>().first()
    }

    private fun bookmarksOf(book: Long): BookmarksBookActivity {
        // Syncs first so the local database knows the book, then opens the screen with the Long
        // extra "book_id".
        sync()
        return AppHost.launch(BookmarksBookActivity::class.java, Intent().putExtra("book_id", book))
    }

    private fun addBookmark(user: Long, book: Long, track: Long, title: String) {
        // Takes two fresh ids from store.newId, one for the record and one prefixed with "s". Both
        // timestamps are store.now(). The record goes straight into the server store, so the app
        // sees it only on its next fetch.
        val bm = BookmarkRec(store.newId(), "s" + store.newId(), user, book, track, 1, title, "", store.now(), store.now())
        store.bookmarks[bm.id] = bm
    }

    /** The device plays whatever the small player is given: a 3-second clip. */
    private val played = ArrayList<DataSource>()
    /**
     * Every data source the shadowed MediaPlayer is given is appended to played and reported as
     * 3000 long with no preparation delay. played belongs to the test instance, so it starts empty
     * in each test.
     */
    private fun deviceAudio() = ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(3000, 0) }

    /**
     * The main player's media session as the screens reach it (MediaController's transport
     * controls; here the framework has no session service behind them): records each call.
     */
    @Implements(MediaController.TransportControls::class)
    class SessionCalls {
        /**
         * Kept in the companion, so it outlives test instances. Tests clear it before each check,
         * and the synchronized list guards each append and read.
         */
        companion object { val calls = java.util.Collections.synchronizedList(ArrayList<String>()) }
        /**
         * Records only the media id; extras are ignored, so they are never compared.
         */
        @Implementation fun playFromMediaId(mediaId: String?, extras: Bundle?) { calls += "playFromMediaId $mediaId" }
        @Implementation fun seekTo(pos: Long) { calls += "seekTo $pos" }
        @Implementation fun play() { calls += "play" }
        @Implementation fun pause() { calls += "pause" }
    }

    /** A main player that is playing: a session of the app's process, as MediaPlaybackService's is. */
    private fun playingSession(): MediaControllerCompat {
        // A session in the app's own process, set to PLAYING at position 0 and speed 1. The
        // controller built from its token lets a screen see a main player that is playing.
        val session = MediaSessionCompat(app, "playing")
        session.setPlaybackState(PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build())
        return MediaControllerCompat(app, session.sessionToken)
    }

    // ---- E1 My books ----

    @Test fun myBooksShowTheLibraryWithProgressAndMarksAndTheLongPressMarksListened() {
        // On the server: 101 listened up to the 3rd track (2 × 3 s + 1 s of 9 s); on this device: 101 downloaded.
        store.positions.first { it.userId == 1001L && it.bookId == 101L }.apply { trackId = 10103; position = 1 }
        // Book 101 counts as downloaded through the DownloadedBooks preference keyed by its id.
        // commit() writes it before sync and the launch run.
        app.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit().putBoolean("101", true).commit()
        sync()
        val a = myBooks()
        val list = a.findViewById<RecyclerView>(R.id.BooksRecycle)
        // Waits for the last expected row. The Salt Road row is then assumed to be laid out
        // already.
        assertTrue(AppHost.waitFor(10000) { row(list, R.id.book_title, "Murder at Elm Lane") != null })
        val salt = row(list, R.id.book_title, "The Salt Road")!!
        assertTrue(visible(salt, R.id.downloadedIndicator))
        // 7 s listened of 9 s is 0.7777…, which shows as 77.8.
        assertEquals(77.8f, salt.findViewById<AdCircleProgress>(R.id.book_listen_progress).progress)
        val murder = row(list, R.id.book_title, "Murder at Elm Lane")!!
        // Book 104 is neither downloaded nor listened before the menu action.
        assertTrue(!visible(murder, R.id.downloadedIndicator) && !visible(murder, R.id.listenedIndicator))

        murder.performLongClick()
        pickMenu(R.id.mark_book_as_listened)
        // The row is looked up again inside the poll because the list may rebind its views after
        // the change. Both the server's listened set and the indicator must agree before the local
        // database is checked.
        assertTrue(AppHost.waitFor(10000) { 104L in me.listened && visible(row(list, R.id.book_title, "Murder at Elm Lane")!!, R.id.listenedIndicator) })
        assertTrue(ListenedBooksDBHelper(app).checkListened(104))
    }

    // ---- E2 Bookmarks by book ----

    @Test fun bookmarksTabListsBooksWithTheirCountsAndOpensABook() {
        // Book 101 already has the seeded bookmark "Crossing starts", so this one makes its count
        // 2.
        addBookmark(1001, 101, 10103, "Night camp")
        addBookmark(1001, 104, 10401, "The body")
        sync()
        val a = myBooks()
        val list = bookmarksTab(a).recyclerView
        assertTrue(AppHost.waitFor(10000) { row(list, R.id.book_title, "Murder at Elm Lane") != null })
        val salt = row(list, R.id.book_title, "The Salt Road")!!
        assertEquals("2", salt.findViewById<TextView>(R.id.bookmarks_count).text.toString())

        salt.performClick()
        // The click starts BookmarksBookActivity rather than opening a dialog. The intent is
        // checked for its target class and its Long book_id.
        val next = AppHost.nextStarted()!!
        assertEquals(BookmarksBookActivity::class.java.name, next.component!!.className)
        assertEquals(101L, next.getLongExtra("book_id", 0))
    }

    // ---- E3 Bookmarks of one book ----

    @Config(shadows = [SessionCalls::class])
    @Test fun bookmarksOfABookAreEditedSharedPlayedAndDeleted() {
        deviceAudio()
        val a = bookmarksOf(101)
        val list = a.recyclerView
        assertTrue(AppHost.waitFor(10000) { row(list, R.id.bkm_title, "Crossing starts") != null })
        // The screen shows the book's title as well as its bookmarks.
        assertTrue("The Salt Road" in AppHost.texts(a))

        // edit through the card's menu
        row(list, R.id.bkm_title, "Crossing starts")!!.findViewById<ImageView>(R.id.bkm_context).performClick()
        pickMenu(R.id.bkm_edit)
        dialog().view.findViewById<TextInputLayout>(R.id.bkm_title).editText!!.setText("Caravan leaves")
        dialog().tap(WhichButton.POSITIVE)
        assertTrue(AppHost.waitFor(10000) { row(list, R.id.bkm_title, "Caravan leaves") != null })
        // Bookmark 1 is the seeded "Crossing starts", so the edit must reach the server's record.
        assertEquals("Caravan leaves", store.bookmarks[1L]!!.title)

        // share
        row(list, R.id.bkm_title, "Caravan leaves")!!.findViewById<ImageView>(R.id.bkm_context).performClick()
        pickMenu(R.id.bkm_share)
        // Share starts a chooser. The send intent sits inside it as EXTRA_INTENT, and its text
        // must end with the bookmark's link on this server.
        val shared = AppHost.nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("${server.url}/bookmarks/k3m9x2pa"))

        // a tap: the main player's session plays the bookmark's track from 5 s before it
        assertTrue(AppHost.waitFor(5000) { a.mMediaController != null })   // bound to the player service
        // Cleared so that only this tap's calls are compared, in order.
        SessionCalls.calls.clear()
        row(list, R.id.bkm_title, "Caravan leaves")!!.performClick()
        dialog().tap(WhichButton.POSITIVE)
        assertTrue(AppHost.waitFor(5000) { "play" in SessionCalls.calls })
        // seekTo -3000 is the bookmark's position less 5000, which puts the seeded bookmark 2000
        // into track 10102. The order is fixed: choose the track, then seek, then play.
        assertEquals(listOf("playFromMediaId 10102", "seekTo -3000", "play"), SessionCalls.calls)

        // a tap: the small player plays the bookmark's clip, pausing the playing main player
        a.mMediaController = playingSession()
        SessionCalls.calls.clear()
        row(list, R.id.bkm_title, "Caravan leaves")!!.performClick()
        dialog().tap(WhichButton.NEUTRAL)
        // NEUTRAL in the bookmark dialog opens the small player, whose dialog shows the bookmark's
        // title.
        assertTrue(AppHost.waitFor(10000) { shown("Caravan leaves") })
        val player = dialog()
        assertTrue(!visible(player.view, R.id.add_in_my_bookmarks))   // one's own
        player.view.findViewById<ImageView>(R.id.play_pause).performClick()
        // Playing the clip pauses the main player and sends it nothing else. Exactly one data
        // source is handed to the device player.
        assertEquals(listOf("pause"), SessionCalls.calls)
        assertEquals(1, played.size)
        player.tap(WhichButton.NEGATIVE)

        // delete
        row(list, R.id.bkm_title, "Caravan leaves")!!.findViewById<ImageView>(R.id.bkm_context).performClick()
        pickMenu(R.id.bkm_delete)
        dialog().tap(WhichButton.POSITIVE)
        // Waits until the bookmark is gone from the server and its row is gone from the list.
        assertTrue(AppHost.waitFor(10000) { store.bookmarks[1L] == null && row(list, R.id.bkm_title, "Caravan leaves") == null })
    }

    // ---- E4 A shared bookmark ----

    @Test fun anotherUsersSharedBookmarkPlaysInTheSmallPlayerAndIsAddedToMine() {
        deviceAudio()
        sync()
        // openLink returns the intent the launcher handed on. For a bookmark link it carries
        // open_bookmark = true.
        val opened = openLink("https://audio-library.example/bookmarks/q7w2e5rt")
        assertTrue(opened.getBooleanExtra("open_bookmark", false))
        AppHost.launch(opened)
        assertTrue(AppHost.waitFor(10000) { shown("Harbour bells") })
        val player = dialogWith("Harbour bells")!!
        assertTrue("Salt and Storm" in player.texts())
        player.view.findViewById<ImageView>(R.id.play_pause).performClick()
        // The clip comes from the book's sample on this server, under
        // /storage/audio/samples/102.mp3, and it is the only source played.
        assertEquals(listOf(DataSource.toDataSource("${server.url}/storage/audio/samples/102.mp3")), played)

        player.view.findViewById<Button>(R.id.add_in_my_bookmarks).performClick()
        // Adding makes a new record for user 1001 with the same title. Afterwards the app opens
        // that book's bookmarks screen for book 102.
        assertTrue(AppHost.waitFor(10000) { store.bookmarks.values.any { it.userId == 1001L && it.title == "Harbour bells" } })
        // A var because the polling lambda assigns it. nextStarted is polled until the app has
        // started something.
        var next: Intent? = null
        assertTrue(AppHost.waitFor(5000) { next = AppHost.nextStarted(); next != null })
        assertEquals(BookmarksBookActivity::class.java.name, next!!.component!!.className)
        assertEquals(102L, next!!.getLongExtra("book_id", 0))
    }

    @Test fun sharedBookmarkLinkReachesTheMainScreenAlreadyOpen() {
        deviceAudio()
        sync()
        // Built with Robolectric directly, so the test can drive pause, newIntent and resume on
        // this same instance.
        val main = Robolectric.buildActivity(BasicActivity::class.java).setup()
        val link = openLink("https://audio-library.example/bookmarks/q7w2e5rt")
        // singleTask: Android pauses the open main screen, hands it the link's intent and resumes it
        main.pause().newIntent(link).resume()
        assertTrue(AppHost.waitFor(10000) { shown("Harbour bells") })
        // back from another screen: the clip's player is the one already open
        fun player(): Any? = ReflectionHelpers.getField(main.get(), "bookmarkSimplePlayer")
        val open = player()
        main.pause().resume()
        assertSame(open, player())
        // played, paused, then closed: the clip's player is let go
        val dialog = dialogWith("Harbour bells")!!
        dialog.view.findViewById<ImageView>(R.id.play_pause).performClick()
        // The MediaPlayer inside the small player, whose shadow state is tracked. The first tap
        // starts it, the second pauses it, and NEGATIVE closes the dialog.
        val clip: MediaPlayer = ReflectionHelpers.getField(open, "player")
        assertTrue(AppHost.waitFor(2000) { shadowOf(clip).state == ShadowMediaPlayer.State.STARTED })
        dialog.view.findViewById<ImageView>(R.id.play_pause).performClick()
        dialog.tap(WhichButton.NEGATIVE)
        // END is the shadow's state after release(), so closing the dialog has released the clip's
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip).state)
    }

    // ---- the rules and error paths these rest on ----

    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Long-presses the card and returns the titles of its menu. The menu stays open, so pickMenu
     * can still choose from it.
     */
    private fun menuOf(card: View): List<String> { card.performLongClick(); return menuItems().map { it.title.toString() } }

    @Test fun myBooksMarksFollowTheDeviceAndTheSearchFiltersByTitle() {
        me.mustListen += 107L
        sync()   // 101 is listened up to 5 s (2nd track at 2 s): not yet started
        // Book 104's download is recorded in the local database, but its preference says false.
        // Book 107 has no preference at all. The loop below expects both to show downloading.
        BooksBDHelper(app).setDownload(104)
        BooksBDHelper(app).setDownload(107)
        app.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit().putBoolean("104", false).commit()
        val a = myBooks()
        val list = a.findViewById<RecyclerView>(R.id.BooksRecycle)
        // Three books are in My books here: 101, 104 and 107.
        assertTrue(AppHost.waitFor(10000) { rows(list).size == 3 })
        val salt = row(list, R.id.book_title, "The Salt Road")!!
        assertTrue(!visible(salt, R.id.book_listen_progress) && !visible(salt, R.id.downloadingIndicator) && !visible(salt, R.id.downloadedIndicator))
        for (queued in listOf("Murder at Elm Lane", "Tales for Small Hours"))   // downloading, and still to download
            assertTrue(queued, visible(row(list, R.id.book_title, queued)!!, R.id.downloadingIndicator))

        val search = a.findViewById<SearchView>(R.id.search_mybooks)
        // Submitting the query filters by title, leaving only the matching book.
        search.setQuery("Murder", true)
        assertTrue(AppHost.waitFor(5000) { rows(list).map { it.findViewById<TextView>(R.id.book_title).text.toString() } == listOf("Murder at Elm Lane") })
        search.setQuery("Nothing like it", true)
        // Checked without polling, so the message is set as the submitted query finds nothing.
        assertEquals("Nothing found in my books", a.findViewById<TextView>(R.id.notifTextView).text.toString())
        // An empty query that is not submitted still restores the full list.
        search.setQuery("", false)
        assertTrue(AppHost.waitFor(5000) { rows(list).size == 3 })
    }

    @Test fun myBooksMenuFollowsTheListenedStateAndNeedsTheNetwork() {
        me.mustListen += 107L   // listened, on the server
        sync()
        // Pulls the server's listened books into the local table that the indicator and
        // checkListened read.
        ListenedBooksDBHelper(app).update()   // as the background sync does
        val a = myBooks()
        val list = a.findViewById<RecyclerView>(R.id.BooksRecycle)
        assertTrue(AppHost.waitFor(10000) { row(list, R.id.book_title, "Tales for Small Hours") != null })
        val tales = row(list, R.id.book_title, "Tales for Small Hours")!!
        assertTrue(visible(tales, R.id.listenedIndicator))
        // A listened book offers only "Mark as not listened", and one not yet listened offers only
        // "Mark as listened".
        assertEquals(listOf("Mark as not listened"), menuOf(tales))
        pickMenu(R.id.unmark_book_as_listened)
        assertTrue(AppHost.waitFor(10000) { 107L !in me.listened && !visible(row(list, R.id.book_title, "Tales for Small Hours")!!, R.id.listenedIndicator) })
        assertTrue(!ListenedBooksDBHelper(app).checkListened(107))
        // Murder's menu stays open, so the pickMenu after offline() acts on it with no network.
        assertEquals(listOf("Mark as listened"), menuOf(row(list, R.id.book_title, "Murder at Elm Lane")!!))

        offline()
        pickMenu(R.id.mark_book_as_listened)
        assertEquals("No network connection", toast())
        // The server is unchanged and the long-operation bar never showed, so no request was sent.
        assertTrue(104L !in me.listened && a.findViewById<View>(R.id.longOpsBar).visibility != View.VISIBLE)
    }

    @Test fun bookmarksTabPagesThroughTheServersListAndTellsWhenEmptyOrOffline() {
        // 17 books with bookmarks of mine; the server pages them by 15
        val model = store.books[104L]!!
        for (id in 901L..908L) {
            val t = TrackRec(id * 100 + 1, id, 1, "Part one", model.createdAt, model.updatedAt).also { store.tracks[it.id] = it }
            store.books[id] = BookRec(id, "Extra $id", "extra-$id", "", model.authorIds, model.readerIds, model.genreIds, 0, 0.0,
                false, false, false, true, model.publishDate, model.createdAt, model.updatedAt, mutableSetOf(), listOf(t))
        }
        // Every book but 101 gets a bookmark of user 1001. Book 101 already has the seeded one, so
        // every book has one: 17, more than the server's page of 15.
        store.books.values.filter { it.id != 101L }.forEach { addBookmark(1001, it.id, it.tracks[0].id, "In ${it.title}") }
        sync()
        val tab = bookmarksTab(myBooks())
        assertTrue(AppHost.waitFor(10000) { tab.bookmarks_books != null })
        // Scrolling far past the end reaches the last row, which fetches the next page.
        tab.recyclerView.scrollBy(0, 100000)   // to the end of the list: the next page
        // Waits until both pages have arrived and no load is running. The distinct-id and adapter
        // counts then show each book exactly once across the two pages.
        assertTrue(AppHost.waitFor(10000) { tab.bookmarks_books!!.size >= 17 && !tab.loading })
        assertEquals(17, tab.bookmarks_books!!.map { it.book_id }.distinct().size)
        assertEquals(17, tab.adapter.itemCount)

        // With every bookmark of user 1001 removed, a freshly opened tab must show its empty
        // message.
        store.bookmarks.values.removeIf { it.userId == 1001L }
        val none = bookmarksTab(myBooks())
        assertTrue(AppHost.waitFor(10000) { none.notifyTextView.text.toString() == "There are no bookmarks yet" })

        offline()
        val cut = bookmarksTab(myBooks())
        // Offline, the message is set straight away, so it is read without polling.
        assertEquals("No network connection", cut.notifyTextView.text.toString())
    }

    @Test fun bookmarksOfABookTellEmptyAndFailedLoadsAndReloadOnTheirBooksUpdate() {
        // Book 104 has no bookmarks in the seeded store.
        val empty = bookmarksOf(104)
        assertTrue(AppHost.waitFor(10000) { "There are no bookmarks yet" in AppHost.texts(empty) })
        // An id unknown to the server makes the load fail. The error text shows and the
        // long-operation bar is hidden again.
        val failed = AppHost.launch(BookmarksBookActivity::class.java, Intent().putExtra("book_id", 999L))   // no such book
        assertTrue(AppHost.waitFor(10000) { "Something went wrong, please try again later" in AppHost.texts(failed) })
        assertEquals(View.GONE, failed.longOpsBar.visibility)

        val a = AppHost.launch(BookmarksBookActivity::class.java, Intent().putExtra("book_id", 101L))
        assertTrue(AppHost.waitFor(10000) { row(a.recyclerView, R.id.bkm_title, "Crossing starts") != null })
        addBookmark(1001, 101, 10103, "Night camp")   // as the player adds one, then tells the screens
        // The broadcast action is read from the activity instance. Idling the main looper delivers
        // the broadcast before the check below.
        app.sendBroadcast(Intent(a.UPDATE_BOOKMARKS_LIST).putExtra("book_id", 104L))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, a.longOpsBar.visibility)   // another book's: no reload
        app.sendBroadcast(Intent(a.UPDATE_BOOKMARKS_LIST).putExtra("book_id", 101L))
        // A broadcast for the screen's own book reloads it and picks up the bookmark added on the
        // server.
        assertTrue(AppHost.waitFor(10000) { row(a.recyclerView, R.id.bkm_title, "Night camp") != null })
    }

    @Test fun failedOrOfflineEditsAndDeletesLeaveTheBookmark() {
        val a = bookmarksOf(101)
        assertTrue(AppHost.waitFor(10000) { row(a.recyclerView, R.id.bkm_title, "Crossing starts") != null })
        // Always edits the "Crossing starts" row through its context icon and confirms the new
        // title.
        fun edit(title: String) {
            row(a.recyclerView, R.id.bkm_title, "Crossing starts")!!.findViewById<ImageView>(R.id.bkm_context).performClick()
            pickMenu(R.id.bkm_edit)
            dialog().view.findViewById<TextInputLayout>(R.id.bkm_title).editText!!.setText(title)
            dialog().tap(WhichButton.POSITIVE)
        }
        // The edit is sent for a bookmark the server no longer has, so it fails with the generic
        // message. The record is put back afterwards.
        val gone = store.bookmarks.remove(1L)!!   // deleted meanwhile on another device
        edit("Never saved")
        assertTrue(AppHost.waitFor(10000) { toast() == "Something went wrong, please try again later" })
        store.bookmarks[1L] = gone

        offline()
        edit("Not sent")
        assertEquals("No network connection", toast())
        assertEquals(View.GONE, a.longOpsBar.visibility)   // nothing sent
        row(a.recyclerView, R.id.bkm_title, "Crossing starts")!!.findViewById<ImageView>(R.id.bkm_context).performClick()
        pickMenu(R.id.bkm_delete)
        assertEquals("No network connection", toast())
        // Deleting offline is refused before any request, so both the server record and the row
        // keep the old title.
        assertEquals("Crossing starts", store.bookmarks[1L]?.title)
        assertTrue(row(a.recyclerView, R.id.bkm_title, "Crossing starts") != null)
    }

    @Test fun backFromABooksBookmarksMyBooksShowsTheBookmarksTabAgain() {
        sync()
        val basic = Robolectric.buildActivity(BasicActivity::class.java).setup()
        // Selecting My books first is needed because bookmarksTab expects the pager on that
        // screen.
        basic.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.my_books
        val list = bookmarksTab(basic.get()).recyclerView
        assertTrue(AppHost.waitFor(10000) { row(list, R.id.book_title, "The Salt Road") != null })
        row(list, R.id.book_title, "The Salt Road")!!.performClick()
        // Pausing the main screen and resuming it after the book screen acts as the back
        // navigation.
        basic.pause()
        val book = AppHost.launch(AppHost.nextStarted()!!) as BookmarksBookActivity
        assertTrue(AppHost.waitFor(10000) { row(book.recyclerView, R.id.bkm_title, "Crossing starts") != null })
        basic.resume()   // back
        assertEquals(1, basic.get().findViewById<ViewPager>(R.id.pagerMain).currentItem)
        // The AppStates flag that carries the return to the bookmarks tab is removed once it is
        // used.
        assertTrue(!app.getSharedPreferences("AppStates", Context.MODE_PRIVATE).contains("from_bookmarks_list_to_book_bookmarks"))
    }

    /** The task stack a screen starts (Android's part, which Robolectric does not record). */
    @Implements(TaskStackBuilder::class)
    class TaskStacks {
        /**
         * Robolectric fills in the real builder. Only startActivities is replaced: it records the
         * intents and starts nothing.
         */
        @RealObject lateinit var real: TaskStackBuilder
        companion object { val started = ArrayList<List<Intent>>() }
        /**
         * toList() copies the builder's intents into the record.
         */
        @Implementation fun startActivities(options: Bundle?) { started += real.intents.toList() }
    }

    @Config(shadows = [TaskStacks::class])
    @Test fun onesOwnSharedBookmarkOpensItsBooksBookmarksOnce() {
        // The record is shared across tests, so it is cleared before this test uses it.
        TaskStacks.started.clear()
        sync()
        // k3m9x2pa is the key of the user's own bookmark 1 on book 101. The link goes straight
        // into the main screen's starting intent.
        val basic = Robolectric.buildActivity(BasicActivity::class.java, openLink("https://audio-library.example/bookmarks/k3m9x2pa")).setup()
        assertTrue(AppHost.waitFor(10000) { TaskStacks.started.isNotEmpty() })
        // Destructuring takes the first two intents of the first stack: the main screen beneath,
        // and the book's bookmarks on top.
        val (beneath, own) = TaskStacks.started[0]
        assertEquals(BasicActivity::class.java.name, beneath.component!!.className)
        assertEquals(BookmarksBookActivity::class.java.name, own.component!!.className)
        assertEquals(101L, own.getLongExtra("book_id", 0))

        basic.pause().resume()   // the screen comes back with the same link: it is not opened again
        // Negated, so the test waits out the whole period and passes only if no second stack was
        // started.
        assertTrue(!AppHost.waitFor(3000) { TaskStacks.started.size > 1 })
    }

    @Test fun sharedBookmarksThatAreGoneOrOverTheFreeLimitAreNotAdded() {
        // Four new bookmarks plus the seeded one make five, which the sync stores as
        // user_bookmarks_count.
        repeat(4) { addBookmark(1001, 104, 10401, "Mine $it") }   // five with the seeded one
        sync()
        assertTrue(AppHost.waitFor(10000) { app.getSharedPreferences("AppStates", Context.MODE_PRIVATE).getInt("user_bookmarks_count", 0) == 5 })
        AppHost.launch(openLink("https://audio-library.example/bookmarks/nosuchbm"))
        // A key the server does not know ends in the connection error dialog, not in a player.
        assertTrue(AppHost.waitFor(10000) { shown("Could not connect to the server") })

        AppHost.launch(openLink("https://audio-library.example/bookmarks/q7w2e5rt"))
        assertTrue(AppHost.waitFor(10000) { shown("Harbour bells") })
        dialogWith("Harbour bells")!!.view.findViewById<Button>(R.id.add_in_my_bookmarks).performClick()
        // At five bookmarks, adding shows the subscription notice, and the server count stays at
        // five.
        assertTrue(shown("Without a subscription you can keep up to 5 bookmarks."))
        assertEquals(5, store.bookmarks.values.count { it.userId == 1001L })
    }

    /** Opens a link as Android would (the launcher activity with ACTION_VIEW) and returns the screen it hands on to. */
    private fun openLink(url: String): Intent {
        // Both storage permissions are granted before the launcher runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The launcher activity's class comes from the package's launch intent. It gets
        // ACTION_VIEW with the link, and the intent it starts next is returned; the !! throws if
        // it starts none.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        AppHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(app, launcher))
        return AppHost.nextStarted()!!
    }
}
