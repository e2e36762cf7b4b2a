/*
 * Shows a paged list of recommended books from the books API, narrowed by genre, author and reader
 * names saved in the "FilterBooks" preferences, which are turned into ids before each request.
 * onCreateView wires the views and calls initBooksList, which calls loadBooksList to fetch page
 * one. A scroll listener then fetches later pages, and the shared fields page, last_page,
 * total_books and loading keep requests from overlapping. Pull-to-refresh clears the loaded flag
 * and the okhttp cache folder, then reloads. A long-press menu marks a book as listened or not, or
 * adds it to the user's books, doing network work off the UI thread and then updating the adapter.
 */
package com.alvolia.andrapp.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.BookActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.SubsListActivity
import com.alvolia.andrapp.adapters.BooksAdapter
import com.alvolia.andrapp.adapters.NativeAdsWrappers.AppodealWrapperBooksAdapter
import com.alvolia.andrapp.api.AuthorsApi
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.api.GenresApi
import com.alvolia.andrapp.api.ReadersApi
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.objects.authors.AuthorItem
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.Books
import com.alvolia.andrapp.objects.genres.Genre
import com.alvolia.andrapp.objects.readers.ReaderItem
import com.alvolia.andrapp.support.SortByBooksList
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.AuthorToId
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.GenreToId
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.ReaderToId

import java.io.File

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BooksListRecommends : Fragment() {
    /**
     * Assigned only when onCreateView gets a non-null container, together with the other lateinit
     * views, so every later method relies on that block having run.
     */
    internal lateinit var mContext: Context
    private var container: ViewGroup? = null

    /**
     * The whole list loaded so far; it stays null until the first successful load and is replaced
     * by a longer array as each page arrives.
     */
    internal var books: Array<Book>? = null
    internal lateinit var adapter: BooksAdapter
    /**
     * Lets loadBooksList run once; only the refresh handler clears it, so a failed or offline load
     * needs a swipe to retry.
     */
    private var loaded_books_list = false

    internal lateinit var bookRecyclerView: RecyclerView
    internal lateinit var viewManager: GridLayoutManager

    internal lateinit var swipeToRefresh: SwipeRefreshLayout
    internal lateinit var loadOpsBar: ProgressBar
    private lateinit var notifyTextView: TextView
    internal lateinit var recommendsQ: TextView

    private var isNativeAdsDisabled: Boolean = false
    private var nativeAdsWrapperBooks: AppodealWrapperBooksAdapter? = null

    private var frg: View? = null
    private var filter_set = false

    /**
     * The total count reported by the server; the scroll listener stops paging once the adapter
     * holds more items than this.
     */
    internal var total_books: Long = 0
    /**
     * True while a page request is in flight, so the scroll listener won't start a second one.
     */
    internal var loading = false
    // Scrolling
    internal var page = 1
    /**
     * Replaced by the server's value on each successful response; 5 only holds before the first
     * one.
     */
    internal var last_page = 5
    private var per_page = 15
    /**
     * isVisibleBlocks tracks whether the recommendsQ header is shown; scrollDist sums scrolling
     * toward the opposite state, and visibleMINIMUM is the pixel distance needed to switch.
     */
    internal var isVisibleBlocks = true
    internal var scrollDist = 0
    internal val visibleMINIMUM = 25

    // ================================================================================== OVERRIDES
    override fun onCreateView(inflater: LayoutInflater,
                              mcontainer: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The root is cast to SwipeRefreshLayout below, so the layout's root element must be one.
        frg = inflater.inflate(R.layout.books_list_recommends, null)
        container = mcontainer

        // When the container is null nothing is wired and the returned view stays inert.
        container?.let {
            // set context
            mContext = container!!.context
            // apply actions on views
            // subscribtion
            isNativeAdsDisabled = BillingOps(mContext).check()
            // init views
            bookRecyclerView = frg!!.findViewById(R.id.MainBooksRecycle)
            // context menu
            registerForContextMenu(bookRecyclerView)
            // get view manager
            if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Two columns in landscape, one in portrait; onPause and onResume cast this
                // manager to LinearLayoutManager, which GridLayoutManager extends.
                viewManager = GridLayoutManager(mContext, 2)
            } else {
                viewManager = GridLayoutManager(mContext, 1)
            }

            notifyTextView = frg!!.findViewById(R.id.notifTextView)

            swipeToRefresh = frg as SwipeRefreshLayout
            loadOpsBar = frg!!.findViewById(R.id.longOpsBar)

            recommendsQ = frg!!.findViewById(R.id.books_recommend_quality)

            // common handlers
            swipeToRefresh.setOnRefreshListener {
                // Without clearing this flag, loadBooksList would return at once and the swipe
                // would reload nothing.
                loaded_books_list = false

                // clean cache for up to date everything
                val dir = File("${mContext.cacheDir}/okhttp")
                // Removes the okhttp folder under the app cache directory before reloading;
                // deleteRecursively returns false instead of throwing if some files can't be
                // removed.
                dir.deleteRecursively()

                // reload list
                loadBooksList()
            }

            // start processing
            initBooksList()
        }

        return frg!!
    }

    // ================================================================================== ANOTHER
    private fun initBooksList() {
        bookRecyclerView.setHasFixedSize(false)
        bookRecyclerView.layoutManager = viewManager

        loadBooksList()
    }

    /**
     * Resets paging to page one, hides the list, fetches the name lists and the first page in the
     * background, then installs a fresh adapter on the UI thread.
     */
    private fun loadBooksList() {
        if (!loaded_books_list) {
            page = 1
            total_books = 0
            loading = true

            if (NetworkConn.isNetworkConnected(mContext)) {
                // The swipe layout draws its own spinner during a pull, so the progress bar is
                // shown only for other loads.
                if (!swipeToRefresh.isRefreshing) {
                    loadOpsBar.visibility = View.VISIBLE
                }
                notifyTextView.visibility = View.GONE
                bookRecyclerView.visibility = View.GONE
                doAsync {
                    val booksApi = BooksApi(mContext)
                    // The genre, author and reader lists are fetched so buildBooksRequestMap can
                    // turn saved names into ids.
                    val genresList = GenresApi(mContext).getGenres()
                    val authorsList = AuthorsApi(mContext).getAuthorsList()
                    val readersList = ReadersApi(mContext).getReadersList()

                    val booksData = booksApi.getRecommends(buildBooksRequestMap(genresList, authorsList, readersList))

                    uiThread {
                        // On a null response no adapter or listener is set and loading stays true,
                        // so nothing pages until a refresh.
                        if (booksData != null) {
                            books = booksData.data
                            total_books = booksData.total
                            last_page = booksData.last_page
                            adapter = BooksAdapter(mContext, books!!, { book ->
                                bookClicked(book)
                            }, total_books)

                            // The adapter is wrapped twice for animations; later notify calls go
                            // through bookRecyclerView.adapter, the outer wrapper.
                            bookRecyclerView.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(adapter))
                            bookRecyclerView.addOnScrollListener(setRecycleScrollListener())
                            loading = false
                        }

                        // Top padding equal to the header's height keeps the first row from
                        // sitting under the header.
                        bookRecyclerView.setPadding(0, recommendsQ.height, 0, 0)
                        bookRecyclerView.visibility = View.VISIBLE
                        loadOpsBar.visibility = View.GONE
                        swipeToRefresh.isRefreshing = false
                    }
                }
            } else {
                bookRecyclerView.visibility = View.GONE
                notifyTextView.setText(R.string.no_network)
                notifyTextView.visibility = View.VISIBLE
                loadOpsBar.visibility = View.GONE
                swipeToRefresh.isRefreshing = false
            }

            loaded_books_list = true
        }
    }

    /**
     * Builds the query for the current page field, so callers must set page first. For genres_sort
     * "Drama, Poetry", if those names map to ids 3 and 7, the map gets genres="3,7"; authors and
     * readers work the same way. A non-empty saved filter needs the matching list to be non-null,
     * because it is asserted with !!.
     */
    internal fun buildBooksRequestMap(
        genresList: ArrayList<Genre>?,
        authorsList: ArrayList<AuthorItem>?,
        readersList: ArrayList<ReaderItem>?
    ): Map<String, String> {
        val prefs = mContext.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE)
        val sort = SortByBooksList(mContext)

        // sortMode and sortColumn are asserted non-null; a null from SortByBooksList throws here
        // on the background thread.
        var map = mutableMapOf(
            "for_subscribers" to "1",
            "billed" to BillingOps(mContext).getBooksReqBilledParam(),
            "page" to page.toString(),
            "per_page" to per_page.toString(),
            "sort" to sort.sortMode!!,
            "sort_by" to sort.sortColumn!!
        )

        val genres = prefs.getString("genres_sort", null)
        if (genres != null && genres.length > 0) {
            // Names are split only on comma plus space, matching how the filter string is expected
            // to be stored.
            val gnrs = genres!!.split(", ")
            var gnrsToIdsArray = ArrayList<String>()

            for (gd in gnrs) {
                gnrsToIdsArray.add(GenreToId.genreToId(gd, genresList!!).toString())
            }

            map["genres"] = gnrsToIdsArray.joinToString(",")
            filter_set = true
        }
        val authors = prefs.getString("authors_sort", null)
        if (authors != null && authors.length > 0) {
            val auth = authors!!.split(", ")
            var authToIdsArray = ArrayList<String>()

            for (ad in auth) {
                authToIdsArray.add(AuthorToId.authorToId(ad, authorsList!!).toString())
            }

            map["authors"] = authToIdsArray.joinToString(",")
            filter_set = true
        }
        val readers = prefs.getString("readers_sort", null)
        if (readers != null && readers.length > 0) {
            val rdrs = readers!!.split(", ")
            var rdrsToIdsArray = ArrayList<String>()

            for (rd in rdrs) {
                rdrsToIdsArray.add(ReaderToId.readerToId(rd, readersList!!).toString())
            }

            map["readers"] = rdrsToIdsArray.joinToString(",")
            filter_set = true
        }

        return map
    }

    /**
     * The adapter reports the id and position of the long-pressed book. Each path returns the
     * superclass result, and the listed and add actions only start background work and return at
     * once.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Every page of the pager gets the choice; only the page on show opened the menu.
        if (!userVisibleHint) return super.onContextItemSelected(item)
        // The adapter exists only after a successful first load, so a menu opened before then is
        // passed on.
        if (this::adapter.isInitialized.not()) return super.onContextItemSelected(item)

        val bookId = adapter.getBookId()
        val menuBookPosition = adapter.getPosition()

        if (!NetworkConn.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show()
            return super.onContextItemSelected(item)
        }

        // The position is captured now and used later to redraw that one row after the async call.
        if (bookId == null || menuBookPosition == null) return super.onContextItemSelected(item)

        when (item.itemId) {
            R.id.mark_book_as_listened -> {
                val loadOpsBar = requireView().findViewById<ProgressBar>(R.id.longOpsBar)
                loadOpsBar.visibility = View.VISIBLE

                doAsync {
                    BooksApi(mContext).setBookAsListened(bookId)

                    uiThread {
                        // The local record is changed only after the API call has returned.
                        ListenedBooksDBHelper(mContext).setListened(bookId)

                        adapter.setBookListened(bookId)
                        // Redraws just that row through the outer animation wrapper.
                        bookRecyclerView.adapter!!.notifyItemChanged(menuBookPosition)

                        loadOpsBar.visibility = View.GONE
                    }
                }
            }
            R.id.unmark_book_as_listened -> {
                val loadOpsBar = requireView().findViewById<ProgressBar>(R.id.longOpsBar)
                loadOpsBar.visibility = View.VISIBLE

                doAsync {
                    BooksApi(mContext).unsetBookAsListened(bookId)

                    uiThread {
                        ListenedBooksDBHelper(mContext).unsetListened(bookId)

                        adapter.unsetBookListened(bookId)
                        bookRecyclerView.adapter!!.notifyItemChanged(menuBookPosition)

                        loadOpsBar.visibility = View.GONE
                    }
                }
            }
            R.id.add_book_in_my_books -> {
                // without a subscription only a few books can be added
                if (BooksBDHelper(mContext).count().let {
                        // With no subscription and 3 saved books, count 3 >= 3 gives true and the
                        // dialog shows instead of adding. With a subscription, check() is true and
                        // the limit is skipped.
                        BillingOps(mContext).check().not() && it >= 3
                }) {
                    val bookAddTimeoutDialog = MaterialDialog(mContext)
                    bookAddTimeoutDialog.message(R.string.newbooks_only_for_subs)
                    bookAddTimeoutDialog.positiveButton(R.string.profile_subscriptions) {
                        val intent = Intent(mContext, SubsListActivity::class.java)
                        startActivity(intent)
                    }
                    bookAddTimeoutDialog.negativeButton(R.string.no)
                    bookAddTimeoutDialog.show()

                    return super.onContextItemSelected(item)
                }

                val loadOpsBar = requireView().findViewById<ProgressBar>(R.id.longOpsBar)
                loadOpsBar.visibility = View.VISIBLE

                doAsync {
                    // The server call and the local sync both run on the background thread before
                    // the toast.
                    UserApi(mContext).addBookToMustListen(bookId)
                    UserSyncProcessing(mContext).addToMyBooks(bookId)

                    uiThread {
                        Toast.makeText(mContext, R.string.added_in_my_books, Toast.LENGTH_SHORT).show()

                        loadOpsBar.visibility = View.GONE
                    }
                }
            }
        }

        return super.onContextItemSelected(item)
    }

    internal fun bookClicked(book: Book) {
        val intent = Intent(mContext, BookActivity::class.java)
        // BookActivity receives only the id, under the key "book_id".
        intent.putExtra("book_id", book.id)
        startActivity(intent)
    }

    /**
     * The listener does two things: it hides or shows the header after enough scrolling, and it
     * requests the next page when the last item comes into view.
     */
    internal fun setRecycleScrollListener(): RecyclerView.OnScrollListener {

        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // check if block showed
                if (isVisibleBlocks && scrollDist > visibleMINIMUM) {
                    hideBlocks()
                    scrollDist = 0
                    isVisibleBlocks = false
                } else if (!isVisibleBlocks && scrollDist < (-visibleMINIMUM)) {
                    showBlocks()
                    scrollDist = 0
                    isVisibleBlocks = true
                }

                // region buttons scroll
                if ((isVisibleBlocks && dy > 0) || (!isVisibleBlocks && dy < 0))
                    // Only movement toward the other state is summed; scrolling back does not
                    // lower scrollDist until it resets on a switch.
                    scrollDist += dy
                // endregion

                // loading books
                // region main
                var visibleItemCount = viewManager.childCount
                var totalItemCount = viewManager.itemCount
                var pastVisiblesItems = viewManager.findFirstVisibleItemPosition()

                // With 15 items, 5 on screen and the first visible at 10, 5 + 10 >= 15 asks for
                // the next page unless a request is running.
                if (!loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount <= total_books) {
                    // Stops once page reaches last_page as given by the latest response.
                    if (page < last_page) {
                        loading = true

                        var booksData: Books? = null
                        // The page counter must be increased, here on the UI thread, before
                        // buildBooksRequestMap runs, because that map reads page.
                        page++
                        val nextPage = page

                        doAsync {
                            // load it
                            val booksApi = BooksApi(mContext)
                            // get new list
                            if (NetworkConn.isNetworkConnected(mContext)) {
                                val genresList = GenresApi(mContext).getGenres()
                                val authorsList = AuthorsApi(mContext).getAuthorsList()
                                val readersList = ReadersApi(mContext).getReadersList()

                                booksData = booksApi.getRecommends(buildBooksRequestMap(genresList, authorsList, readersList))
                            }

                            uiThread {
                                // A refresh meanwhile has reset page, and this page belongs to the
                                // list it replaced.
                                if (page != nextPage) return@uiThread
                                booksData?.run {
                                    // Builds a new array of the old books plus the new page; the
                                    // adapter gets the same page through addData.
                                    books = books!! + data
                                    total_books = total
                                    // The qualified this is needed because inside run, last_page
                                    // means the Books field.
                                    this@BooksListRecommends.last_page = last_page

                                    adapter.addData(data)

                                    bookRecyclerView.adapter!!.notifyDataSetChanged()
                                    loading = false
                                }
                                // Offline or no data: the same page is asked for on the next
                                // scroll.
                                if (booksData == null) {
                                    // Returns page to the failed number so the next scroll asks
                                    // for it again.
                                    page--
                                    loading = false
                                }
                            }
                        }
                    }
                }
                // endregion
            }
        }
    }

    internal fun hideBlocks() {
        // Slides the header up by its height plus 20 px and removes the padding so rows use the
        // freed space.
        recommendsQ.animate().translationY(
            -recommendsQ.height.toFloat() - 20
        ).setInterpolator(AccelerateInterpolator(2f))

        bookRecyclerView.setPadding(0, 0, 0, 0)
    }

    internal fun showBlocks() {
        recommendsQ.animate().translationY(
            0f
        ).setInterpolator(DecelerateInterpolator(2f))

        // Uses the header's measured height, which is zero until the header has been laid out.
        bookRecyclerView.setPadding(0, recommendsQ.height, 0, 0)
    }

    override fun onPause() {
        super.onPause()
        var settings = mContext.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        // Stores the first fully visible position, which is -1 when no row is fully on screen.
        settings.edit().putInt(
            "recommends_books_list_position",
            (bookRecyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        ).apply()
    }

    override fun onResume() {
        super.onResume()
        // The subscription state is read again, as it may change while the fragment is paused.
        isNativeAdsDisabled = BillingOps(mContext).check()

        var settings = mContext.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        (bookRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(
            settings.getInt(
                "recommends_books_list_position", 0)
        )

        // Puts the header back and restores the top padding whenever the fragment returns.
        showBlocks()
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterForContextMenu(bookRecyclerView)

        // Removing the saved position means a new instance of the fragment starts at the top.
        mContext.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
            .edit().remove("recommends_books_list_position").apply()
    }
}
