/*
 * Runs the main screen and the catalogue screens under Robolectric against a server object. Each
 * test gets a fresh server from AppHost.start and a signed-in session, and the server is stopped
 * afterwards. Tests seed or change the server's store directly (books, authors, and the lists and
 * subscription of user 1001). They then launch activities through AppHost, wait for a fragment's
 * data with loaded, and act on rows, long-press menus and dialogs. Assertions check the UI, local
 * preferences and database, and the server's records. Most waits poll AppHost.waitFor and call
 * frame inside the predicate, so main-looper layout and posted work run between checks.
 */
package com.alvolia.andrapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.alvolia.andrapp.adapters.BookSeriesAdapter
import com.alvolia.andrapp.adapters.MyBooksAdapter
import com.alvolia.andrapp.adapters.ReadersAdapter
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.GenresDBHelper
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.fragments.AuthorReaderBioFragment
import com.alvolia.andrapp.fragments.AuthorReaderBooksFragment
import com.alvolia.andrapp.fragments.AuthorsListFragment
import com.alvolia.andrapp.fragments.BookGenresFragment
import com.alvolia.andrapp.fragments.BookSeriesFragment
import com.alvolia.andrapp.fragments.BooksListFragment
import com.alvolia.andrapp.fragments.BooksListRecommends
import com.alvolia.andrapp.fragments.ForSubscribersBooksFragment
import com.alvolia.andrapp.fragments.ReadersListFragment
import com.alvolia.andrapp.objects.readers.Reader
import com.alvolia.andrapp.objects.series.SingleSeries
import com.alvolia.andrapp.support.UserProfileEditActivity
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.stubserver.BookRec
import com.alvolia.stubserver.Named
import com.alvolia.stubserver.StubServer
import com.alvolia.stubserver.Subscription
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Jobs B1–B10 of the main screen and the catalogue, signed in as the seeded (free) user against
 * the backend replacement, then the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class CatalogueJobsTest {
    /**
     * Replaced in setUp before every test; being lateinit, any use before setUp throws.
     */
    private lateinit var server: StubServer
    /**
     * Read through AppHost on every access rather than cached, so it always follows AppHost's
     * current application.
     */
    private val app get() = AppHost.app
    /**
     * The user record under id 1001 in the server store, read afresh on each access; the tests
     * change its mustListen, listened and subscription and check them after UI actions. The !!
     * throws if the store has no such user.
     */
    private val listener get() = server.store.users[1001L]!!

    /**
     * The server must be running before signIn, which the tests rely on for an authenticated
     * session on every screen.
     */
    @Before fun setUp() {
        server = AppHost.start()
        AppHost.signIn()
    }

    /**
     * Stopping here leaves the next test's AppHost.start to begin with a fresh server.
     */
    @After fun tearDown() = server.stop()

    // ---- the jobs --------------------------------------------------------------------------

    @Test fun b1_allBooks_pagesOnScroll_refreshes_andTapOpensTheBook() {
        // Adds ids 201–212, titled "Old Tale 01" to "Old Tale 12", with published values older
        // than the seeded books so they sort last and Old Tale 01 comes at the very end. With the
        // 8 free books the cleared list in b6 shows, this gives the total of 20.
        for (i in 1..12) addBook(200L + i, "Old Tale %02d".format(i), "1800-01-%02d".format(i))
        val main = AppHost.launch(BasicActivity::class.java)
        val list = loaded<BooksListFragment>(main) { it.books }
        // free user: billed=limited, so the patron edition (108) is left out; newest first
        assertEquals(15, list.books!!.size)
        assertEquals(20L, list.total_books)
        assertEquals("Orbit of Glass", list.books!![0].title)
        assertFalse(list.books!!.any { it.id == 108L })

        val rv = list.bookRecyclerView
        // Reaching the end while offline loads nothing; back online, reaching the end again must
        // fetch the remaining page.
        scrollToTheEndOfflineThenOnline(rv)
        // frame runs inside the predicate so the appended rows are laid out between polls.
        assertTrue(AppHost.waitFor(20000) { frame(); list.books!!.size == 20 })
        assertEquals("Old Tale 01", list.books!!.last().title)

        // Id 300 gets the newest published value, so after a refresh it must head the list.
        addBook(300, "Fresh Arrival", "2024-12-01")
        pullToRefresh(list.swipeToRefresh)
        assertTrue(AppHost.waitFor(20000) { list.books!![0].title == "Fresh Arrival" })
        // A refresh replaces the list with the first page only, so its size drops back from 20 to
        // 15.
        assertEquals(15, list.books!!.size)

        // Tapping the first row must start BookActivity with that book's id as "book_id".
        row(list.bookRecyclerView, 0).performClick()
        val open = AppHost.nextStarted()!!
        assertEquals(BookActivity::class.java.name, open.component!!.className)
        assertEquals(300L, open.getLongExtra("book_id", 0))
    }

    @Test fun b1_longPressMenu_addsToMyBooks_andMarksThenUnmarksListened() {
        val main = AppHost.launch(BasicActivity::class.java)
        val list = loaded<BooksListFragment>(main) { it.books }
        // row 0 is "Orbit of Glass" (106): not in my books, not listened
        assertEquals(listOf("Add to my books", "Mark as listened"), contextMenu(row(list.bookRecyclerView, 0), "Add to my books"))
        // Adding writes the book to the local books table and, on the next line, to the server's
        // mustListen set.
        assertTrue(AppHost.waitFor(20000) { BooksBDHelper(app).read(106) != null })
        assertTrue(106L in listener.mustListen)

        // Once the book is in my books, the menu no longer offers "Add to my books", only the
        // listened toggle.
        assertEquals(listOf("Mark as listened"), contextMenu(row(list.bookRecyclerView, 0), "Mark as listened"))
        assertTrue(AppHost.waitFor(20000) { 106L in listener.listened })
        // Polled with frame because the indicator shows only after the row is bound again.
        assertTrue(AppHost.waitFor(5000) { frame(); row(list.bookRecyclerView, 0).findViewById<View>(R.id.listenedIndicator).visibility == View.VISIBLE })

        // After marking, the menu offers only the reverse choice, and picking it removes 106 from
        // the server's listened set.
        assertEquals(listOf("Mark as not listened"), contextMenu(row(list.bookRecyclerView, 0), "Mark as not listened"))
        assertTrue(AppHost.waitFor(20000) { 106L !in listener.listened })
    }

    @Test fun b2_b3_recommendedAndForSubscribers_showTheirOwnLists() {
        // Set on the server before the screen starts, so 102 already counts as taken when
        // recommendations are built.
        listener.mustListen += 102L
        // Built through a controller rather than AppHost.launch so the test can later drive pause,
        // stop and destroy itself.
        val controller = Robolectric.buildActivity(BasicActivity::class.java).setup()
        val main = controller.get()
        val pager = main.findViewById<ViewPager>(R.id.pagerMain)
        // Index 1 is the Recommended tab; the tab titles are checked in order in the
        // bottom-navigation test.
        pager.currentItem = 1
        val recommends = loaded<BooksListRecommends>(main) { it.books }
        // subscriber books sharing a genre with the user's books, minus those already taken or listened
        assertEquals(listOf(105L, 103L), recommends.books!!.map { it.id })
        pager.currentItem = 2
        val forSubs = loaded<ForSubscribersBooksFragment>(main) { it.books }
        // The subscribers' list still includes 102, which the recommendations left out; it is the
        // third row, tapped next.
        assertEquals(listOf(105L, 103L, 102L), forSubs.books!!.map { it.id })
        row(forSubs.bookRecyclerView, 2).performClick()
        assertEquals(102L, AppHost.nextStarted()!!.getLongExtra("book_id", 0))

        // list positions: each list keeps its own key while paused and drops it when destroyed
        controller.pause()
        // The "AppStates" preferences hold one list-position key per list.
        val states = app.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        assertTrue(states.contains("recommends_books_list_position") && states.contains("subs_books_list_position"))
        controller.stop().destroy()
        assertFalse(states.all.keys.any { it.endsWith("books_list_position") })
    }

    @Test fun b4_seriesGrid_thenSeriesHeaderAndItsBooks() {
        val main = AppHost.launch(BasicActivity::class.java)
        // Index 3 is the Series tab.
        main.findViewById<ViewPager>(R.id.pagerMain).currentItem = 3
        // loaded needs a non-null value, so null is returned until total_series is known, which
        // keeps an empty first state from counting as loaded.
        val grid = loaded<BookSeriesFragment>(main) { if (it.total_series > 0) it.series else null }
        // only series with a cover are listed
        assertEquals(listOf("The Salt Roads"), grid.series.map { it.name })
        row(grid.bookRecyclerView, 0).performClick()
        val intent = AppHost.nextStarted()!!
        // The tap starts the series screen with the series id 31 as "series_id"; the intent is
        // then launched by hand.
        assertEquals(31L, intent.getLongExtra("series_id", 0))

        val page = AppHost.launch(intent) as BooksSeries
        assertTrue(AppHost.waitFor(20000) { page.books != null })
        assertEquals("The Salt Roads", page.supportActionBar!!.title)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.series_image).visibility)
        // The series' books are listed in this order; row 1, "Salt and Storm", opens book 102.
        assertEquals(listOf("The Salt Road", "Salt and Storm", "The Last Harbour"), page.books!!.map { it.title })
        row(page.bookRecyclerView, 1).performClick()
        assertEquals(102L, AppHost.nextStarted()!!.getLongExtra("book_id", 0))
    }

    @Test fun b5_genresGrid_thenThatGenresBooks() {
        // the app's start: the launcher screen sets up the database, syncs the signed-in account, opens the main screen
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = AppHost.launch(SplashActivity::class.java)
        // The launcher screen finishes itself once its start-up work is done.
        assertTrue(AppHost.waitFor(30000) { splash.isFinishing })
        // Takes started intents one by one until the one for BasicActivity; generateSequence stops
        // at the first null, and first then throws if no such intent was started.
        val main = AppHost.launch(generateSequence { AppHost.nextStarted() }.first { it.component!!.className == BasicActivity::class.java.name }) as BasicActivity
        // Waits until the sync has stored five genres locally, since the genre grid is built from
        // that table.
        assertTrue(AppHost.waitFor(30000) { GenresDBHelper(app).count() == 5 })
        // Index 4 is the Genres tab.
        main.findViewById<ViewPager>(R.id.pagerMain).currentItem = 4
        val grid = loaded<BookGenresFragment>(main) { it.genres }
        assertEquals(listOf("Fantasy", "Detective", "Science Fiction", "Classics"), grid.genres!!.map { it.name })
        row(grid.bookRecyclerView, 0).performClick()
        val intent = AppHost.nextStarted()!!
        // A tapped genre is passed to its screen by name under "genre_name", not by id.
        assertEquals("Fantasy", intent.getStringExtra("genre_name"))

        val page = AppHost.launch(intent) as GenreBooks
        assertTrue(AppHost.waitFor(20000) { page.books != null })
        assertEquals("Fantasy", page.supportActionBar!!.title)
        // newest additions first
        assertEquals(listOf(108L, 103L, 102L, 101L), page.books!!.map { it.id })
    }

    @Test fun b6_filterAndSort_areSavedAndApplied_andClearingRestoresTheList() {
        val main = AppHost.launch(BasicActivity::class.java)
        loaded<BooksListFragment>(main) { it.books }
        shadowOf(main).clickMenuItem(R.id.filter_menu)
        // The filter menu item starts FilterBooksActivity, taken from the started intents and
        // launched here.
        val filter = AppHost.launch(AppHost.nextStarted()!!) as FilterBooksActivity
        // The reader choices arrive from the server; all three must be present before rows can be
        // ticked.
        assertTrue(AppHost.waitFor(20000) { filter.readersList.size == 3 })
        choose(filter, R.id.genres_area, "Fantasy", "Science Fiction")
        choose(filter, R.id.readers_area, "Clara Moss", "Ben Ortiz")
        assertEquals("Fantasy, Science Fiction", filter.findViewById<TextView>(R.id.genres_text).text.toString())
        val saved = app.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE)
        // Stored names are sorted even though Clara was ticked first: choosing Clara then Ben
        // saves "Ben Ortiz, Clara Moss", with indexes "0, 1" into the reader list.
        assertEquals("Ben Ortiz, Clara Moss", saved.getString("readers_sort", null))
        assertEquals("0, 1", saved.getString("readers_sort_indexes", null))
        shadowOf(filter).clickMenuItem(R.id.apply_filter)
        // Applying closes the filter screen and starts a fresh main screen, launched on the next
        // line.
        assertTrue(filter.isFinishing)

        val filtered = AppHost.launch(AppHost.nextStarted()!!) as BasicActivity
        val list = loaded<BooksListFragment>(filtered) { it.books }
        // genres 1 or 3, read by 21 or 22, free catalogue: newest first
        assertEquals(listOf(103L, 102L, 101L), list.books!!.map { it.id })
        // The clear item is shown only while a filter is stored.
        assertTrue(toolbarItem(filtered, R.id.clear_filter).isVisible)

        // sort order from the sort block: Title A–Z
        list.sortBlock.performClick()
        val sortDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The sort dialog's list is laid out asynchronously, so row 4 is waited for before it is
        // clicked.
        AppHost.waitFor(2000) { frame(); sortDialog.getRecyclerView().findViewHolderForAdapterPosition(4) != null }
        sortDialog.getRecyclerView().findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        sortDialog.getActionButton(WhichButton.POSITIVE).performClick()
        // Reading with a default of 1 means the assertion passes only if 4 was actually written.
        assertEquals(4, saved.getInt("sort_state", 1))
        // Re-sorting turns the newest-first 103, 102, 101 into title order 102, 103, 101 without
        // leaving the filtered set.
        assertTrue(AppHost.waitFor(20000) { list.books!!.map { it.id } == listOf(102L, 103L, 101L) })
        assertEquals("Title A–Z", list.sortBlock.findViewById<TextView>(R.id.sortblock_sorttype).text.toString())

        shadowOf(filtered).clickMenuItem(R.id.clear_filter)
        // Clearing removes every key in "FilterBooks", including sort_state, not just the filter
        // lists.
        assertTrue(saved.all.isEmpty())
        val cleared = AppHost.launch(AppHost.nextStarted()!!) as BasicActivity
        val full = loaded<BooksListFragment>(cleared) { it.books }
        // Unfiltered, the free user's first page has 8 books, with "Orbit of Glass" at the top
        // again.
        assertEquals(8, full.books!!.size)
        assertEquals("Orbit of Glass", full.books!![0].title)
        assertFalse(toolbarItem(cleared, R.id.clear_filter).isVisible)
    }

    @Test fun b6_filterDialog_keepsAnUntickedRowUnticked_andTicksRowsByNameWhileFiltered() {
        val saved = app.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE)
        // commit rather than apply, so the saved choice is on disk before the screen reads it.
        saved.edit().putString("readers_sort", "Ben Ortiz, Clara Moss").putString("readers_sort_indexes", "0, 1").commit()
        val filter = AppHost.launch(FilterBooksActivity::class.java)
        assertTrue(AppHost.waitFor(20000) { filter.readersList.size == 3 })
        // Ben was already chosen, so this click unticks him and leaves Clara alone in the stored
        // value.
        choose(filter, R.id.readers_area, "Ben Ortiz")
        assertEquals("Clara Moss", saved.getString("readers_sort", null))
        // opened again and narrowed to Yuki: the one row shown is Yuki's, and Clara, hidden, stays chosen
        filter.findViewById<View>(R.id.readers_area).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val list = dialog.view.findViewById<ListView>(R.id.listview)
        dialog.view.findViewById<EditText>(R.id.filterEdit).setText("Yuki")
        assertTrue(AppHost.waitFor(5000) { list.adapter.count == 1 })
        // Clicking position 0 of the narrowed list must tick Yuki, not the first reader of the
        // full list.
        list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        assertEquals("Clara Moss, Yuki Sato", saved.getString("readers_sort", null))
        // Indexes refer to the full reader list (Clara 1, Yuki 2), not to positions in the
        // narrowed view. No positive button is pressed, so each tick is saved as soon as it is
        // clicked.
        assertEquals("1, 2", saved.getString("readers_sort_indexes", null))
    }

    @Test fun b7_search_listsMatches_andShowsTheEmptyState() {
        val main = AppHost.launch(BasicActivity::class.java)
        // The search item becomes visible only after the menu is set up, so it is polled with
        // frame.
        assertTrue(AppHost.waitFor(5000) { toolbarItem(main, R.id.search_menu).isVisible })
        shadowOf(main).clickMenuItem(R.id.search_menu)
        val search = AppHost.launch(AppHost.nextStarted()!!) as SearchActivity
        val field = search.findViewById<SearchView>(R.id.search_f)

        // The second argument submits the query rather than only typing it.
        field.setQuery("salt", true)
        assertTrue(AppHost.waitFor(20000) { search.booksList.visibility == View.VISIBLE })
        assertEquals("Books found: 3", ShadowToast.getTextOfLatestToast())
        assertEquals(3, search.booksList.adapter!!.itemCount)
        // Row 1 of the results for "salt" is book 101.
        row(search.booksList, 1).performClick()
        assertEquals(101L, AppHost.nextStarted()!!.getLongExtra("book_id", 0))

        // fewer than three letters change nothing; an unknown word shows the empty state
        field.setQuery("sa", true)
        // Checked at once, without waiting, since a two-letter query must not start a search or
        // clear the shown results.
        assertEquals(View.VISIBLE, search.booksList.visibility)
        field.setQuery("zeppelin", true)
        assertTrue(AppHost.waitFor(20000) { search.emptyResults.visibility == View.VISIBLE })
        assertEquals(View.GONE, search.booksList.visibility)
        // The empty-state text replaces the list, which is set to GONE rather than left showing
        // old results.
        assertEquals("Nothing was found", search.emptyResults.text.toString())
    }

    @Test fun b8_b9_authorsAndReaders_pagedLists_andTapOpensTheProfile() {
        // Takes the same lock as addBook while the authors map is changed.
        synchronized(server.store) {
            // Ids 401–414, named so they sort after the seeded authors.
            for (i in 1..14) server.store.authors[400L + i] = Named(400L + i, "Zed Writer %02d".format(i), "", false, false, "#777777", "2024-01-01 10:00:00", "2024-01-01 10:00:00")
        }
        val main = AppHost.launch(BasicActivity::class.java)
        main.findViewById<View>(R.id.content_makers).performClick()
        assertEquals(getString(R.string.content_makers), main.supportActionBar!!.title)
        // The authors list is a fragment of the content-makers section, reached through bottom
        // navigation.
        val authors = loaded<AuthorsListFragment>(main) { it.authors }
        // First page of 15; with 4 seeded authors plus these 14, the total is 18, so the next page
        // brings 3 more.
        assertEquals(15, authors.authors!!.size)
        assertEquals("Arthur Pell", authors.authors!![0].name)
        scrollToTheEndOfflineThenOnline(authors.AuthorsList)
        assertTrue(AppHost.waitFor(20000) { frame(); authors.authors!!.size == 18 })
        row(authors.AuthorsList, 0).performClick()
        var open = AppHost.nextStarted()!!
        assertEquals(AuthorOrReaderActivity::class.java.name, open.component!!.className)
        // Row 0, "Arthur Pell", opens the profile screen with type "author" and id 12.
        assertEquals("author" to 12L, open.getStringExtra("type") to open.getLongExtra("id", 0))

        // In the content-makers section, index 1 is the readers list.
        main.findViewById<ViewPager>(R.id.pagerMain).currentItem = 1
        val readers = loaded<ReadersListFragment>(main) { it.readers }
        assertEquals(listOf("Ben Ortiz", "Clara Moss", "Yuki Sato"), readers.readers!!.map { it.name })
        row(readers.ReadersList, 2).performClick()
        open = AppHost.nextStarted()!!
        // The same profile screen serves readers, told apart by "type"; row 2, Yuki Sato, has id
        // 23.
        assertEquals("reader" to 23L, open.getStringExtra("type") to open.getLongExtra("id", 0))
    }

    @Test fun b10_authorProfile_showsBio_andTheirBooks() {
        val intent = Intent(app, AuthorOrReaderActivity::class.java).putExtra("type", "author").putExtra("id", 11L)
        val profile = AppHost.launch(intent) as AuthorOrReaderActivity
        val pager = profile.findViewById<ViewPager>(R.id.pagerMain)
        // The pager gets its adapter only once the profile has loaded, so its titles can be read
        // only after this.
        assertTrue(AppHost.waitFor(20000) { pager.adapter != null })
        assertEquals("Author", profile.supportActionBar!!.title)
        assertEquals("Biography", pager.adapter!!.getPageTitle(0))
        // The count in the second tab's title matches the five books listed below.
        assertEquals("All books (5)", pager.adapter!!.getPageTitle(1))
        // Waits only for the bio fragment's view, which is filled from the loaded profile.
        val bio = loaded<AuthorReaderBioFragment>(profile) { it.view }
        assertEquals("Mira Holt", bio.requireView().findViewById<TextView>(R.id.profileName).text.toString())
        assertEquals("Writes sea-faring fantasy.", bio.requireView().findViewById<TextView>(R.id.bioContent).text.toString().trim())
        assertEquals(View.VISIBLE, bio.requireView().findViewById<View>(R.id.verifyedPerson).visibility)

        val books = loaded<AuthorReaderBooksFragment>(profile) { it.books }
        // every book the author wrote or co-wrote, newest first
        assertEquals(listOf(108L, 106L, 103L, 102L, 101L), books.books!!.map { it.id })
        // Row 1 is book 106, the second newest of the author's books.
        row(books.BooksList, 1).performClick()
        assertEquals(106L, AppHost.nextStarted()!!.getLongExtra("book_id", 0))
    }

    @Test fun mainScreen_bottomNavigationAndToolbarMenu_reachEveryTab() {
        val main = AppHost.launch(BasicActivity::class.java)
        val pager = main.findViewById<ViewPager>(R.id.pagerMain)
        // These titles, in order, fix the tab indexes the other tests use: 0 all, 1 recommended, 2
        // subscribers, 3 series, 4 genres.
        assertEquals(listOf("All books", "Recommended", "For subscribers", "Series", "Genres"),
            (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })
        assertTrue(toolbarItem(main, R.id.filter_menu).isVisible)
        // Profile items stay hidden while the catalogue is shown; the menu changes with the
        // bottom-navigation section.
        assertFalse(toolbarItem(main, R.id.profile_menu_settings).isVisible)

        main.findViewById<View>(R.id.my_books).performClick()
        assertEquals(getString(R.string.my_books), main.supportActionBar!!.title)
        // The filter item is hidden outside the catalogue section.
        assertFalse(toolbarItem(main, R.id.filter_menu).isVisible)

        main.findViewById<View>(R.id.profile).performClick()
        // The profile section hides the catalogue pager instead of removing it; the same pager
        // shows again on returning.
        assertEquals(View.GONE, pager.visibility)
        assertTrue(toolbarItem(main, R.id.profile_menu_settings).isVisible)
        for ((item, screen) in listOf(R.id.profile_menu_settings to SettingsActivity::class.java,
                R.id.profile_app_info to AboutActivity::class.java,
                R.id.profile_menu_edit to UserProfileEditActivity::class.java)) {
            // Each profile menu item must start its own screen.
            shadowOf(main).clickMenuItem(item)
            assertEquals(screen.name, AppHost.nextStarted()!!.component!!.className)
        }

        main.findViewById<View>(R.id.what_listen_to).performClick()
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(getString(R.string.what_listen_to), main.supportActionBar!!.title)
        // Returning to the catalogue still shows all five tabs.
        assertEquals(5, pager.adapter!!.count)
    }

    // ---- rules and error paths -------------------------------------------------------------

    @Test fun billing_freeUserMayKeepThreeBooks_subscriberGetsTheFullCatalogue() {
        // Fills the free user's three places through the sync code directly, before any screen is
        // open.
        for (id in listOf(101L, 104L, 107L)) UserSyncProcessing(app).addToMyBooks(id)
        assertEquals(3, BooksBDHelper(app).count())
        val main = AppHost.launch(BasicActivity::class.java)
        val list = loaded<BooksListFragment>(main) { it.books }
        // Row 0 is book 106; a fourth book must be refused.
        contextMenu(row(list.bookRecyclerView, 0), "Add to my books")
        val refusal = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(refusal.isShowing)
        // The refusal's positive button leads to the subscription list screen.
        refusal.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(SubsListActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        assertFalse(106L in listener.mustListen)
        // Nothing was added on either side: 106 is not on the server and the local count is still
        // 3.
        assertEquals(3, BooksBDHelper(app).count())

        // a paid plan, set on the server by the test only; the app learns it as at sign-in
        listener.subscription = Subscription("com.alvolia.andrapp.premium", "2099-01-01 00:00:00", false, false)
        // fullCheck returning true shows that the app has taken up the plan set on the server.
        assertTrue(BillingOps(app).fullCheck())
        val paid = AppHost.launch(BasicActivity::class.java)
        val all = loaded<BooksListFragment>(paid) { it.books }
        assertEquals("The Salt Road (Patron Edition)", all.books!![0].title)
        // A subscriber gets 9 books on the first page: the free 8 plus the patron edition, which
        // now comes first.
        assertEquals(9, all.books!!.size)
        // The patron edition takes row 0, so 106 is row 1 here; the fourth add must now succeed.
        contextMenu(row(all.bookRecyclerView, 1), "Add to my books")
        assertTrue(AppHost.waitFor(20000) { BooksBDHelper(app).count() == 4 })
        assertTrue(106L in listener.mustListen)
    }

    @Test fun hideListened_switchDropsListenedBooksFromTheList() {
        val main = AppHost.launch(BasicActivity::class.java)
        val list = loaded<BooksListFragment>(main) { it.books }
        // 107 is a book the list hides once listened books are hidden.
        assertTrue(list.books!!.any { it.id == 107L })
        list.requireView().findViewById<SwitchCompat>(R.id.hide_listened).performClick()
        assertTrue(AppHost.waitFor(20000) { list.books!!.none { it.id == 107L } })
        // 8 minus book 107 leaves 7.
        assertEquals(7, list.books!!.size)
        // The switch state is kept in the "UserSettings" preferences.
        assertTrue(app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("hide_listened", false))
        // switched off, the list is loaded again with them
        list.requireView().findViewById<SwitchCompat>(R.id.hide_listened).performClick()
        assertTrue(AppHost.waitFor(20000) { list.books!!.any { it.id == 107L } })
    }

    @Test fun pagerLongPressMenu_actsOnlyInTheListThatShowedIt() {
        val main = AppHost.launch(BasicActivity::class.java)
        val all = loaded<BooksListFragment>(main) { it.books }
        // a long-press in All books (106) whose menu is closed without a choice
        assertTrue(row(all.bookRecyclerView, 0).performLongClick())
        ShadowDialog.getLatestDialog().dismiss()
        main.findViewById<ViewPager>(R.id.pagerMain).currentItem = 1
        val recommends = loaded<BooksListRecommends>(main) { it.books }
        // Whatever book heads the recommendations, not a fixed id.
        val chosen = recommends.books!![0].id
        contextMenu(row(recommends.bookRecyclerView, 0), "Mark as listened")
        assertTrue(AppHost.waitFor(20000) { chosen in listener.listened })
        // With no condition, this only lets time pass so that a stray request for 106 would have
        // reached the server.
        AppHost.waitFor(1000)
        assertFalse(106L in listener.listened)
    }

    @Test fun offlineAndMaintenance_listsSayNoNetwork_andTheMainScreenWarns() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the network can be restored once the offline check is done.
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = AppHost.launch(BasicActivity::class.java)
        // Read without waiting, since the offline message is set when the list is created and no
        // data will arrive.
        val list = offline.supportFragmentManager.fragments.filterIsInstance<BooksListFragment>().first()
        assertEquals("No network connection", list.requireView().findViewById<TextView>(R.id.notifTextView).text.toString())
        // Search is hidden while offline.
        assertFalse(toolbarItem(offline, R.id.search_menu).isVisible)
        shadowOf(cm).setActiveNetworkInfo(network)

        // the server answers 503 with retry-after: the app stores when to try again, shows no list meanwhile and warns
        server.maintenance = true
        val first = AppHost.launch(BasicActivity::class.java)
        val empty = first.supportFragmentManager.fragments.filterIsInstance<BooksListFragment>().first()
        // Both must hold: the loader bar is hidden and "server_maintaince" holds a time later than
        // now.
        assertTrue(AppHost.waitFor(20000) { empty.loadOpsBar.visibility == View.GONE &&
            app.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getLong("server_maintaince", 0) > System.currentTimeMillis() })
        assertNull(empty.books)
        // A later start, within the stored time, must warn with an alert instead of loading.
        val next = AppHost.launch(BasicActivity::class.java)
        assertEquals(getString(R.string.maintaince_snack), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // While the maintenance time has not passed, the list shows the same message as when
        // offline.
        assertEquals("No network connection", next.supportFragmentManager.fragments.filterIsInstance<BooksListFragment>()
            .first().requireView().findViewById<TextView>(R.id.notifTextView).text.toString())
    }

    @Test fun listCards_reusedForAnotherItem_showThatItem_andListsWithoutATotalHaveNoLoaderRow() {
        val main = AppHost.launch(BasicActivity::class.java)
        // A detached parent for creating holders; the adapters are exercised directly, with no
        // layout.
        val rv = RecyclerView(main).apply { layoutManager = LinearLayoutManager(main) }
        // The first series has no cover and the second has one.
        val series = BookSeriesAdapter(main, arrayOf(SingleSeries(31, "Tides", null),
            SingleSeries(32, "Weeks", "${server.url}/storage/covers/series/32.png")), {}, 2)
        val seriesCard = series.onCreateViewHolder(rv, 0)
        series.onBindViewHolder(seriesCard, 0)
        // The same holder is bound to the coverless series and then to the covered one, so the
        // cover must be shown again on rebinding.
        series.onBindViewHolder(seriesCard, 1)
        assertEquals(View.VISIBLE, seriesCard.itemView.findViewById<View>(R.id.book_series_cover).visibility)

        // a reader with no photo shows initials, whatever the spaces in the name
        val readers = ReadersAdapter(main, arrayOf(Reader(500, "Anna  Lee", "", "https://x/noimage.png", 0.0, 0, "", "", false),
            Reader(501, " Bo", "", "https://x/noimage.png", 0.0, 0, "", "", false)), {})
        // With no total given, the count is just the two readers, with no extra loader row.
        assertEquals(2, readers.itemCount)
        val readerCard = readers.onCreateViewHolder(rv, readers.getItemViewType(0))
        readers.onBindViewHolder(readerCard, 0)
        // "Anna  Lee", with a double space, shows "A"; " Bo", with a leading space, shows "B" when
        // bound to the same holder.
        assertEquals("A", readerCard.itemView.findViewById<TextView>(R.id.textWithPhoto).text.toString())
        readers.onBindViewHolder(readerCard, 1)
        assertEquals("B", readerCard.itemView.findViewById<TextView>(R.id.textWithPhoto).text.toString())

        // my books: a book not yet rated shows an empty bar
        fun book(id: Long, rating: Double) = BookModel(id, 11, "Mira Holt", 21, "Clara Moss", "Book $id", "book-$id", "", "",
            60, rating, 0, "2024-01-01 10:00:00", 1, series_name = "", series_num = 0.0, series_id = 0, genres_ids = "1", comments_count = 0)
        // The empty mutable map is passed as the adapter's last argument.
        val mine = MyBooksAdapter(main, arrayOf(book(1, 4.0), book(2, 0.0)), {}, mutableMapOf<String, Any>())
        val bookCard = mine.onCreateViewHolder(rv, 0)
        mine.onBindViewHolder(bookCard, 0)
        // The holder shows the 4.0 book first and then the unrated one, so the bar must be reset
        // to 0.
        mine.onBindViewHolder(bookCard, 1)
        assertEquals(0f, bookCard.itemView.findViewById<RatingBar>(R.id.book_rating).rating)
    }

    @Test fun catalogueScreens_closeWithoutTheirTarget() {
        // open skips start and resume for a screen that finishes in onCreate, and closing is then
        // polled for up to 20 s.
        fun closes(intent: Intent) = open(intent).let { a -> AppHost.waitFor(20000) { a.isFinishing } }
        // These cases must close: no series_id, series_id 0, an unknown series 99, and an unknown
        // genre name.
        assertTrue(closes(Intent(app, BooksSeries::class.java)))
        assertTrue(closes(Intent(app, BooksSeries::class.java).putExtra("series_id", 0L)))
        // Built with no intent at all, created and then destroyed, which must not throw.
        Robolectric.buildActivity(BooksSeries::class.java).create().destroy()   // and goes away cleanly
        assertTrue(closes(Intent(app, BooksSeries::class.java).putExtra("series_id", 99L)))
        assertTrue(closes(Intent(app, GenreBooks::class.java).putExtra("genre_name", "X")))
        // a genre the phone has not stored yet
        assertTrue(closes(Intent(app, GenreBooks::class.java).putExtra("genre_name", "Fantasy")))
        // An unknown reader does not close the screen; the toast and the hidden pager are checked
        // instead.
        val unknown = open(Intent(app, AuthorOrReaderActivity::class.java).putExtra("type", "reader").putExtra("id", 99L))
        assertTrue(AppHost.waitFor(20000) { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(getString(R.string.connection_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.pagerMain).visibility)
    }

    // ---- helpers ---------------------------------------------------------------------------

    private fun getString(id: Int) = app.getString(id)

    /** Starts a screen as Android does: one that finishes in onCreate is never started or resumed. */
    private fun open(intent: Intent): Activity {
        // The activity class is taken from the intent's component, so the intent must name an
        // explicit component.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).create()
        // Finishing in onCreate ends the lifecycle here, as on a device, where such a screen is
        // never started or resumed.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    /**
     * Runs under the store's lock, like the author seeding in b8_b9, while a book is put into the
     * map.
     */
    private fun addBook(id: Long, title: String, published: String) = synchronized(server.store) {
        // The slug is the lowercased title with spaces turned into hyphens ("Fresh Arrival"
        // becomes "fresh-arrival"); every other field is the same for each added book.
        server.store.books[id] = BookRec(id, title, title.lowercase().replace(' ', '-'), "", listOf(14L), listOf(23L),
            listOf(4L), 0, 0.0, false, false, false, true, published, "2024-01-01 10:00:00", "2024-01-01 10:00:00",
            mutableSetOf(), emptyList())
    }

    /** Lets the main looper run a frame's worth of simulated time (layout, posted animations). */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** The fragment of type F on the screen once [data] gives something. */
    private inline fun <reified F : Fragment> loaded(activity: FragmentActivity, crossinline data: (F) -> Any?): F {
        // Assigned inside the polling lambda, so the fragment found on the last successful poll is
        // the one returned.
        var found: F? = null
        assertTrue("${F::class.simpleName} did not load", AppHost.waitFor(30000) {
            // A fragment counts only once it has a view and data gives a non-null value; the first
            // such fragment of type F is chosen.
            found = activity.supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull { it.view != null && data(it) != null }
            found != null
        })
        // One more frame so the newly loaded rows are laid out before callers look up rows.
        frame()
        // Cannot be null here, because the assertion above passed only once found was set.
        return found!!
    }

    /** The row at [position], scrolled into view and laid out. */
    private fun row(rv: RecyclerView, position: Int): View {
        rv.scrollToPosition(position)
        // Polls with frame until the holder exists; if it never appears within 5 s, the next line
        // throws on !!.
        AppHost.waitFor(5000) { frame(); rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Long-presses [row], picks [choice] from the context menu shown, and gives the menu's items. */
    private fun contextMenu(row: View, choice: String): List<String> {
        assertTrue(row.performLongClick())
        frame()
        // The long-press menu is expected to be a platform AlertDialog with a list.
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val list = menu.listView
        // Every offered item is collected, so callers can check the whole menu as well as make a
        // choice.
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // choice must be one of the items; -1 would make the click below fail.
        val i = items.indexOf(choice)
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        frame()
        return items
    }

    /** Scrolls to the end of [rv] offline, where nothing comes, then back online to the top and to the end again. */
    private fun scrollToTheEndOfflineThenOnline(rv: RecyclerView) {
        // Going offline first means reaching the end triggers a page load that gets nothing.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        // The predicate is always false, so this always runs the full 2 s of frames.
        AppHost.waitFor(2000) { frame(); false }
        AppHost.network(true)
        // Scrolling to the top and back to the end lets the list reach its end again and ask for
        // the next page with the network back.
        rv.scrollToPosition(0)
        frame()
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
    }

    /**
     * Reproduces the end of a user's pull without touch events.
     */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        // what the widget does at the end of a pull: spinner on, then its listener
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * A frame runs first so pending menu updates are applied; findItem returns null for an id not
     * in the menu.
     */
    private fun toolbarItem(activity: Activity, id: Int) = frame().let { activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id) }

    /** Opens a filter area and ticks the named rows in its list dialog. */
    private fun choose(filter: FilterBooksActivity, area: Int, vararg names: String) {
        filter.findViewById<View>(area).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val list = dialog.view.findViewById<ListView>(R.id.listview)
        for (name in names) {
            // Rows are matched by adapter item equal to the name; first throws if there is none.
            val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        }
        // The positive button confirms the ticked rows and closes the dialog.
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
    }
}
