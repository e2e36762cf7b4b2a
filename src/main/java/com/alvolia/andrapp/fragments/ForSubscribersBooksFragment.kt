/*
 * Shows a paged list of subscriber-only books in a RecyclerView grid, with a sort bar on top and
 * pull-to-refresh. onCreateView sets up the views, and initBooksList wires the sort dialog and
 * triggers the first load. loadBooksList first fetches the genre, author and reader lists on a
 * background thread, because buildBooksRequestMap needs them to turn the saved filter names into
 * ids. The scroll listener appends later pages, guarded by the shared page, last_page and loading
 * fields, and slides the sort bar out of view or back in. Context-menu actions change the selected
 * book on the server and locally, and the scroll position is kept in preferences across pause and
 * resume.
 */
package com.alvolia.andrapp.fragments

import android.content.Context
import android.content.Context.MODE_PRIVATE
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.alvolia.andrapp.BookActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.SubsListActivity
import com.alvolia.andrapp.adapters.BooksAdapter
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

class ForSubscribersBooksFragment : Fragment() {
    /**
     * Only assigned when onCreateView receives a non-null container; every other method reads it.
     */
    internal lateinit var mContext: Context
    private var container: ViewGroup? = null
    internal lateinit var bookRecyclerView: RecyclerView
    internal lateinit var adapter: BooksAdapter
    internal lateinit var viewManager: GridLayoutManager
    private var frg: View? = null
    /**
     * True while a first-page load or a next-page fetch is in flight; the scroll listener requests
     * no new page while it is set.
     */
    internal var loading: Boolean = false
    /**
     * Holds every page loaded so far, in order; a fresh first-page load replaces it, and each
     * later page is appended to it.
     */
    var books: Array<Book>? = null
    internal var page = 1
    /**
     * Starts at 5 and is replaced by the server's last_page value after each successful response;
     * paging stops once page reaches it.
     */
    internal var last_page = 5
    private var per_page = 15
    internal var total_books: Long = 0

    /**
     * Set to true as soon as a load starts, so further loadBooksList calls do nothing until a
     * refresh or sort change clears it.
     */
    private var loaded_books_list = false
    /**
     * Set to true whenever buildBooksRequestMap adds a genre, author or reader filter to a
     * request.
     */
    private var filter_set = false
    internal lateinit var sortBlock: RelativeLayout

    /**
     * Tracks whether the sort bar is shown, so the scroll listener knows which direction of
     * scrolling to count.
     */
    internal var isVisibleBlocks = true

    /**
     * Distance in pixels that scrolling must pass before the sort bar is hidden or shown.
     */
    internal val visibleMINIMUM = 25
    internal var scrollDist = 0
    private lateinit var notifyTextView: TextView
    internal lateinit var loadOpsBar: ProgressBar

    internal lateinit var swipeToRefresh: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent, so the returned root is the layout's own top view.
        frg = inflater.inflate(R.layout.fragment_subs_books_list, null)
        this.container = container
        // Without a container, the bare view is returned and none of the lateinit fields below are
        // set.
        if (this.container == null) {
            return frg
        }
        mContext = container!!.context
        bookRecyclerView = frg!!.findViewById(R.id.MainBooksRecycle)
        registerForContextMenu(bookRecyclerView)
        // Two columns in landscape and one in portrait.
        if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewManager = GridLayoutManager(mContext, 2)
        } else {
            viewManager = GridLayoutManager(mContext, 1)
        }

        sortBlock = frg!!.findViewById(R.id.sortblock)
        notifyTextView = frg!!.findViewById(R.id.notifTextView)
        // The layout's root view is itself the SwipeRefreshLayout, so the inflated view is cast
        // rather than looked up.
        swipeToRefresh = frg!! as SwipeRefreshLayout
        loadOpsBar = frg!!.findViewById(R.id.longOpsBar)

        swipeToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The guard has to be cleared first; otherwise loadBooksList would return without
                // reloading.
                loaded_books_list = false
                // Deletes the okhttp folder under the app cache directory before the new fetch
                // starts.
                File(mContext.cacheDir.toString() + "/okhttp").deleteRecursively()
                loadBooksList()
                sortBlock.findViewById<TextView>(R.id.sortblock_sorttype).text = SortByBooksList(mContext).sortText
            }
        })

        initBooksList()

        return frg
    }

    private fun initBooksList() {

        bookRecyclerView.setHasFixedSize(false)

        bookRecyclerView.layoutManager = viewManager


        val sort_type = sortBlock.findViewById<TextView>(R.id.sortblock_sorttype)
        sort_type.text = SortByBooksList(mContext).sortText

        // Sort events processing
        sortBlock.setOnClickListener {
            // The saved choice comes from FilterBooks/sort_state and defaults to 1; it is a var so
            // the callback can compare each later pick against the latest one.
            var selected_item: Int = mContext.getSharedPreferences("FilterBooks", MODE_PRIVATE)
                    .getInt("sort_state", 1)
            val sortDialog = MaterialDialog(mContext)
            sortDialog.title(R.string.sort_title)
            sortDialog.positiveButton(R.string.positive_choise_text)
            sortDialog.negativeButton(R.string.negative_choise_text)
            sortDialog.listItemsSingleChoice(
                items = SortByBooksList(mContext).sort_variables,
                initialSelection = selected_item,
                selection = { dialog, index, text ->
                    if (selected_item != index) {
                        mContext.getSharedPreferences("FilterBooks", MODE_PRIVATE)
                            .edit().putInt("sort_state", index).apply()
                        invalidateSort()
                        selected_item = index
                    }
                }
            )
            sortDialog.show()
        }

        loadBooksList()
    }

    /**
     * Updates the sort label and forces a fresh first-page load by clearing the load guard.
     */
    internal fun invalidateSort() {

        val sort_type = sortBlock.findViewById<TextView>(R.id.sortblock_sorttype)
        sort_type.text = SortByBooksList(mContext).sortText

        loaded_books_list = false
        loadBooksList()
    }

    /**
     * Reloads the list from page 1, but only when loaded_books_list is false.
     */
    private fun loadBooksList() {
        if (!loaded_books_list) {
            page = 1
            total_books = 0
            // Set before the fetch so the scroll listener cannot request page 2 while page 1 is
            // being replaced.
            loading = true
            if (NetworkConn.isNetworkConnected(mContext)) {
                // The separate progress bar is shown only when the pull-to-refresh spinner is not
                // already showing.
                if (!swipeToRefresh.isRefreshing) {
                    loadOpsBar.visibility = View.VISIBLE
                }
                notifyTextView.visibility = View.GONE
                bookRecyclerView.visibility = View.GONE

                // All four requests run in order on a background thread, and the books request is
                // built only after the three lookup lists have arrived.
                doAsync {
                    val bookApi = BooksApi(mContext)
                    val genre_list = GenresApi(mContext).getGenres()
                    val author_list = AuthorsApi(mContext).getAuthorsList()
                    val readers_list = ReadersApi(mContext).getReadersList()
                    val books = bookApi.getBooks(buildBooksRequestMap(genre_list, author_list, readers_list))
                    uiThread {
                        // When the books response is null, the old adapter stays in place and
                        // loading stays true, so scroll paging stays off until a later load
                        // succeeds.
                        if (books != null) {
                            this@ForSubscribersBooksFragment.books = books.data
                            total_books = books.total
                            last_page = books.last_page
                            // A new adapter is built around the fresh array and the server's total
                            // count, and a tap on a book calls bookClicked.
                            adapter = BooksAdapter(mContext, this@ForSubscribersBooksFragment.books!!, {
                                    book -> bookClicked(
                                book
                            )
                            }, total_books)
                            // The adapter is wrapped twice in animation adapters, so later change
                            // notifications go to the outer wrapper held by the RecyclerView.
                            bookRecyclerView.adapter = AlphaInAnimationAdapter(adapter).let {
                                SlideInBottomAnimationAdapter(it)
                            }

                            bookRecyclerView.addOnScrollListener(setRecycleScrollListener())
                            loading = false
                        }
                        // Top padding equal to the sort bar's height keeps the first row from
                        // sitting under the bar.
                        bookRecyclerView.setPadding(0, sortBlock.height, 0, 0)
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


            // This is also set on the offline path, so an offline first load is retried only by
            // pull-to-refresh or a sort change.
            loaded_books_list = true
        }
    }

    /**
     * Builds the query parameters for one page. It reads the current page field, so callers must
     * set page before calling it.
     */
    internal fun buildBooksRequestMap(
        originGenres: ArrayList<Genre>?,
        originAuthors: ArrayList<AuthorItem>?,
        originReaders: ArrayList<ReaderItem>?
    ): Map<String, String> {
        val sortSettings = SortByBooksList(mContext)
        // Every request carries for_subscribers=1, the billing flag, paging and the two sort
        // values from SortByBooksList.
        val map = mutableMapOf(
            "for_subscribers" to "1",
            "billed" to "${BillingOps(mContext).getBooksReqBilledParam()}",
            "page" to "$page",
            "per_page" to "$per_page",
            "sort" to sortSettings.sortMode!!,
            "sort_by" to sortSettings.sortColumn!!
        )

        // Filters are stored as names joined by ", ". For example, "A, B" splits into two names,
        // each name becomes an id through GenreToId, and the ids are joined with "," into
        // something like "4,9". A missing or empty string adds no parameter.
        var strData: String? = mContext.getSharedPreferences("FilterBooks", MODE_PRIVATE)
            .getString("genres_sort", null)
        if (strData != null) {
            if (strData.length > 0) {
                var request = strData.split(", ").map{
                        genre -> GenreToId.genreToId(genre, originGenres!!)
                }.joinToString(","){
                    "$it"
                }
                map.put("genres", request)
                filter_set = true
            }
        }

        // Same conversion for author names, using AuthorToId against the fetched author list.
        strData = mContext.getSharedPreferences("FilterBooks", MODE_PRIVATE)
            .getString("authors_sort", null)
        if (strData != null) {
            if (strData.length > 0) {
                var request = strData.split(", ").map{
                        author -> AuthorToId.authorToId(author, originAuthors!!)
                }.joinToString(","){
                    "$it"
                }
                map.put("authors", request)
                filter_set = true
            }
        }

        // Same conversion for reader names, using ReaderToId against the fetched reader list.
        strData = mContext.getSharedPreferences("FilterBooks", MODE_PRIVATE)
            .getString("readers_sort", null)
        if (strData != null) {
            if (strData.length > 0) {
                var request = strData.split(", ").map{
                        reader -> ReaderToId.readerToId(reader, originReaders!!)
                }.joinToString(","){
                    "$it"
                }
                map.put("readers", request)
                filter_set = true
            }
        }

        return map
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Every page of the pager gets the choice; only the page on show opened the menu.
        if (!userVisibleHint) return super.onContextItemSelected(item)
        // Before the first successful load there is no adapter, and so no selected book.
        if (!this::adapter.isInitialized) {
            return super.onContextItemSelected(item)
        }
        // The adapter supplies the id and position of the book the menu was opened on; if either
        // is null, no action runs.
        val book_id = adapter.getBookId()
        val book_pos = adapter.getPosition()
        // Every action here needs the server, so offline only a toast is shown.
        if (!NetworkConn.isNetworkConnected(mContext)) {
            val toast = Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT)
            toast.show()
            return super.onContextItemSelected(item)
        }
        if (book_id != null && book_pos != null) {
            when (item.itemId) {
                R.id.add_book_in_my_books -> {
                    // Without an active subscription, a user may keep at most 3 books in the local
                    // books table. With 3 already stored, the dialog offers the subscriptions
                    // screen instead of adding a fourth; with 2 stored, the add goes ahead.
                    val booksCount = BooksBDHelper(mContext).count()
                    if (!BillingOps(mContext).check() && booksCount >= 3) {
                        val dis = MaterialDialog(mContext)
                        dis.message(R.string.newbooks_only_for_subs)
                        dis.positiveButton(R.string.profile_subscriptions, null, {
                            val intent = Intent(mContext, SubsListActivity::class.java)
                            startActivity(intent)
                        })
                        dis.negativeButton(R.string.no)
                        dis.show()
                        return super.onContextItemSelected(item)
                    }

                    // The server call runs first and the local sync after it, both off the UI
                    // thread; only the toast and the hidden progress bar run on the UI thread.
                    val loader = requireView().findViewById<ProgressBar>(R.id.longOpsBar)
                    loader.visibility = View.VISIBLE
                    doAsync {
                        UserApi(mContext).addBookToMustListen(book_id)
                        UserSyncProcessing(mContext).addToMyBooks(book_id)
                        uiThread {
                            val toast =
                                Toast.makeText(mContext, R.string.added_in_my_books, Toast.LENGTH_SHORT)
                            toast.show()
                            // Looked up again through the nullable view, because the fragment's
                            // view may be gone by the time the background work ends.
                            val loader = view?.findViewById<ProgressBar>(R.id.longOpsBar)
                            loader?.visibility = View.GONE
                        }
                    }
                }

                // The server is updated first. Only after that call returns are the local listened
                // table, the adapter's data and the single row at book_pos updated on the UI
                // thread.
                R.id.mark_book_as_listened -> {
                    val loader = requireView().findViewById<ProgressBar>(R.id.longOpsBar)
                    loader.visibility = View.VISIBLE
                    doAsync {
                        BooksApi(mContext).setBookAsListened(book_id)
                        uiThread {
                            ListenedBooksDBHelper(mContext).setListened(book_id)
                            adapter.setBookListened(book_id)
                            bookRecyclerView.adapter!!.notifyItemChanged(book_pos)

                            val loader = view?.findViewById<ProgressBar>(R.id.longOpsBar)
                            loader?.visibility = View.GONE
                        }
                    }
                }

                // Mirror of the mark action: clears the listened state on the server, then in the
                // local table, the adapter and the row.
                R.id.unmark_book_as_listened -> {
                    val loader = requireView().findViewById<ProgressBar>(R.id.longOpsBar)
                    loader.visibility = View.VISIBLE
                    doAsync {
                        BooksApi(mContext).unsetBookAsListened(book_id)
                        uiThread {
                            ListenedBooksDBHelper(mContext).unsetListened(book_id)
                            adapter.unsetBookListened(book_id)
                            bookRecyclerView.adapter!!.notifyItemChanged(book_pos)

                            val loader = view?.findViewById<ProgressBar>(R.id.longOpsBar)
                            loader?.visibility = View.GONE
                        }
                    }
                }
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Opens the book screen, passing only the book's id.
     */
    internal fun bookClicked(book: Book) {
        val intent = Intent(mContext, BookActivity::class.java)
        intent.putExtra("book_id", book.id)
        startActivity(intent)
    }

    /**
     * The listener does two jobs on every scroll: it toggles the sort bar, and it fetches the next
     * page when the end of the list is reached.
     */
    internal fun setRecycleScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The threshold is checked before this event's dy is added. For example, with the
                // bar visible, three downward steps of 10 give scrollDist 30, and the bar hides on
                // the next event.
                if (isVisibleBlocks && scrollDist > visibleMINIMUM) {
                    hideBlocks()
                    scrollDist = 0
                    isVisibleBlocks = false
                } else if (!isVisibleBlocks && scrollDist < -visibleMINIMUM) {
                    showBlocks()
                    scrollDist = 0
                    isVisibleBlocks = true
                }
                // Only movement toward a toggle is counted: downward while the bar is shown,
                // upward while it is hidden.
                if (isVisibleBlocks && dy > 0 || !isVisibleBlocks && dy < 0) {
                    scrollDist += dy
                }

                // Подгружаем данные при скролле
                val visibleItemCount = viewManager.childCount
                val totalItemCount = viewManager.itemCount
                val pastVisibleItems = viewManager.findFirstVisibleItemPosition()

                // A page is requested when nothing is loading, the last attached row has reached
                // the end of the list, the list is no longer than the server total, and pages
                // remain. For example, 15 items, first visible 12 and 3 attached rows give 15 >=
                // 15, so page 2 is fetched if last_page > 1.
                if (!loading && visibleItemCount + pastVisibleItems >= totalItemCount && totalItemCount <= total_books && page < last_page) {
                    loading = true
                    var books: Books? = null
                    // The page is advanced on the UI thread before the request map is built, so
                    // buildBooksRequestMap sends the next page number.
                    page++
                    val nextPage = page
                    doAsync {
                        // When offline, no request is made and books stays null, which leads to
                        // the step-back branch below.
                        val booksApi = BooksApi(mContext)


                        if (NetworkConn.isNetworkConnected(mContext)) {
                            val genre_list = GenresApi(mContext).getGenres()
                            val author_list = AuthorsApi(mContext).getAuthorsList()
                            val readers_list = ReadersApi(mContext).getReadersList()
                            books = booksApi.getBooks(buildBooksRequestMap(genre_list, author_list, readers_list))
                        }


                        uiThread {
                            // A refresh or sort change meanwhile has reset page, and this page
                            // belongs to the list it replaced.
                            if (page != nextPage) return@uiThread
                            // After a failed or offline fetch the page is stepped back and loading
                            // cleared, so the next scroll asks for it again.
                            if (books != null) {
                                // The new page is appended both to the fragment's array and to the
                                // adapter, then the outer wrapper adapter is told to redraw
                                // everything.
                                this@ForSubscribersBooksFragment.books = this@ForSubscribersBooksFragment.books!!.plus(books!!.data)
                                total_books = books!!.total
                                last_page = books!!.last_page
                                adapter.addData(books!!.data)
                                bookRecyclerView.adapter!!.notifyDataSetChanged()
                                loading = false
                            } else {
                                page--
                                loading = false
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Slides the sort bar up by its own height plus 20 pixels, picking up speed as it goes, and
     * removes the list's top padding so rows use the freed space.
     */
    internal fun hideBlocks() {
        val animation = sortBlock.animate()
        animation.translationY(-sortBlock.height.toFloat() - 20)
            .setInterpolator(AccelerateInterpolator(2f))
        bookRecyclerView.setPadding(0, 0, 0, 0)
    }

    /**
     * Reverses hideBlocks: slows the bar back into place and restores top padding equal to its
     * height.
     */
    internal fun showBlocks() {
        val animation = sortBlock.animate()
        animation.translationY(0f)
            .setInterpolator(DecelerateInterpolator(2f))
        bookRecyclerView.setPadding(0, sortBlock.height, 0, 0)
    }

    /**
     * Saves the first fully visible position; GridLayoutManager extends LinearLayoutManager, so
     * the cast holds.
     */
    override fun onPause() {
        super.onPause()

        val pos = (bookRecyclerView.layoutManager as LinearLayoutManager)
            .findFirstCompletelyVisibleItemPosition()
        mContext.getSharedPreferences("AppStates", MODE_PRIVATE)
            .edit().putInt("subs_books_list_position", pos).apply()
    }

    /**
     * Refreshes the sort label in case the sort was changed elsewhere, scrolls back to the saved
     * position (default 0), and forces the sort bar back into view.
     */
    override fun onResume() {
        super.onResume()

        // Sort button
        val sort_type = sortBlock.findViewById<TextView>(R.id.sortblock_sorttype)
        sort_type.text = SortByBooksList(mContext).sortText

        val book_list_pos = mContext.getSharedPreferences("AppStates", MODE_PRIVATE)
            .getInt("subs_books_list_position", 0)
        (bookRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(book_list_pos)

        showBlocks()
    } // Restore all behaviors after back to fragment

    /**
     * Removing the saved position means the next instance of this fragment starts at the top.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterForContextMenu(bookRecyclerView)
        mContext.getSharedPreferences("AppStates", MODE_PRIVATE)
            .edit().remove("subs_books_list_position").apply()

    }
}
