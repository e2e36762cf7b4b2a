/*
 * Shows the server's book catalogue as a paged, pull-to-refresh list, with a sort bar above it and
 * a switch that hides listened books. onCreateView wires the views, and initBooksList then calls
 * loadBooksList for page 1. That call runs in the background and uses buildBooksRequestMap to turn
 * the stored sort, filter and switch settings into query parameters. On the UI thread it installs
 * the adapter, wrapped with native ads unless BillingOps.check() returned true, and a scroll
 * listener that appends later pages and slides the sort bar in and out. The fields page, loading
 * and loaded_books_list are shared between these paths, and a new first load starts only after
 * loaded_books_list has been set to false. Long-press menu actions add books to the user's list or
 * change their listened state, both on the server and locally.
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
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
import com.alvolia.andrapp.support.OnboardLerning
import com.alvolia.andrapp.support.RemoteConfigFB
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

/**
 * The optional onboarding helper is given the sort bar title as a target once the first layout has
 * run, and it is started after each first-page load.
 */
class BooksListFragment(val onbLearn: OnboardLerning? = null):Fragment(){
    lateinit var swipeToRefresh:SwipeRefreshLayout
    lateinit var sortBlock:RelativeLayout
    lateinit var bookRecyclerView: RecyclerView
    lateinit var nativeAdsWrapperBooks:AppodealWrapperBooksAdapter
    lateinit var viewManager:GridLayoutManager
    lateinit var hideListened: SwitchCompat
    lateinit var adapter: BooksAdapter
    lateinit var mContext:Context
    private var container:ViewGroup? = null
    private var frg:View? = null
    private lateinit var notifyTextView:TextView
    /**
     * Mirrors the "hide_listened" preference in "UserSettings" and is sent as "1" or "0" in every
     * books request.
     */
    private var hide_listened:Boolean = false
    /**
     * Gate for loadBooksList: while true, calls do nothing. It is set right after a load starts,
     * so every reload path clears it first.
     */
    private var loaded_books_list = false
    var books:Array<Book>? = null
    var total_books:Long = 0
    /**
     * Paging state: page is the last page asked for, and last_page and total_books come from the
     * most recent server reply.
     */
    var page:Int = 1
    var last_page:Int = 5
    private var per_page:Int = 15

    /**
     * True while a page request is running. The scroll listener starts no new page while it is
     * set.
     */
    var loading = false
    private var filter_set = false
    lateinit var loadOpsBar:ProgressBar
    var isNativeAdsDisabled = false
    /**
     * Scroll distance gathered toward the next show or hide of the sort bar, in pixels. It is
     * compared against visibleMINIMUM.
     */
    var scrollDist = 0
    var isVisibleBlocks = true
    val visibleMINIMUM = 25

    override fun onCreateView(inflater: LayoutInflater, mcontainer: ViewGroup?, savedInstanceState: Bundle?): View? {

        frg = inflater.inflate(R.layout.fragment_books_list,null)
        container = mcontainer
        // With no container, the bare view is returned and none of the views or the context are
        // assigned.
        if (container == null) {
            return frg
        }
        mContext = container!!.context
        bookRecyclerView = frg!!.findViewById(R.id.MainBooksRecycle)

        // When check() is true, loadBooksList skips the native ads wrapper. onResume reads it
        // again before later loads.
        isNativeAdsDisabled = BillingOps(mContext).check()
        hideListened = frg!!.findViewById(R.id.hide_listened)
        hide_listened = mContext.getSharedPreferences("UserSettings",
                Context.MODE_PRIVATE).getBoolean("hide_listened",false)
        hideListened.isChecked = hide_listened
        // Saves the new switch state and then reloads from page 1, because the server applies the
        // hide flag.
        hideListened.setOnClickListener {
            if(hideListened.isChecked){
                hide_listened = true
                mContext.getSharedPreferences("UserSettings",
                        Context.MODE_PRIVATE).edit().putBoolean("hide_listened",true).apply()
            }else{
                hide_listened = false
                mContext.getSharedPreferences("UserSettings",
                        Context.MODE_PRIVATE).edit().putBoolean("hide_listened",false).apply()
            }
            // Must be cleared, or loadBooksList returns without fetching.
            loaded_books_list = false
            // Drop the HTTP cache so the list is fetched again
            File(mContext.cacheDir.toString() + "/okhttp").deleteRecursively()
            loadBooksList()
            val sort_block_text:TextView = sortBlock!!.findViewById(R.id.sortblock_sorttype)!!
            sort_block_text!!.text = SortByBooksList(mContext).sortText
            showBlocks()
        }

        registerForContextMenu(bookRecyclerView)

        // Two grid columns in landscape and one otherwise. GridLayoutManager extends
        // LinearLayoutManager, so the casts in bookClicked, onPause and onResume hold.
        val orientation = mContext.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewManager = GridLayoutManager(mContext, 2)
        } else {
            viewManager = GridLayoutManager(mContext, 1)
        }
        sortBlock = frg!!.findViewById(R.id.sortblock)
        notifyTextView = frg!!.findViewById(R.id.notifTextView)
        // The root of fragment_books_list has to be a SwipeRefreshLayout for this cast to succeed.
        swipeToRefresh = frg as SwipeRefreshLayout
        loadOpsBar = frg!!.findViewById(R.id.longOpsBar)
        // Pull-to-refresh does the same reload as the switch. swipeToRefresh.isRefreshing is
        // cleared once the load ends or fails for lack of network.
        swipeToRefresh.setOnRefreshListener {
            loaded_books_list = false
            File(mContext.cacheDir.toString()+"/okhttp").deleteRecursively()
            loadBooksList()
            var sort_block_text:TextView = sortBlock.findViewById(R.id.sortblock_sorttype)!!
            sort_block_text!!.text = SortByBooksList(mContext).sortText
            showBlocks()
        }

        // One-shot listener: it removes itself on the first layout pass, so the sort hint is
        // registered once, after sortBlock exists on screen.
        frg!!.addOnLayoutChangeListener(object:View.OnLayoutChangeListener  {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                if(onbLearn != null) {
                    try {
                        onbLearn.add("sort_lern", sortBlock.findViewById(R.id.sortblock_title))
                    }catch (e:NullPointerException){}
                    catch (e:IllegalStateException){ }
                }
            }
        })
        initBooksList()

        return frg
    }

    private fun initBooksList(){
        bookRecyclerView.setHasFixedSize(false)
        bookRecyclerView.layoutManager = viewManager

        val sort_block_text:TextView = sortBlock!!.findViewById(R.id.sortblock_sorttype)
        sort_block_text!!.text = SortByBooksList(mContext).sortText
        try {
            sortBlock!!.setOnClickListener {
                // The stored "sort_state" (default 1) is read on every click, so the dialog opens
                // on the current choice.
                var selectedIndex = mContext.getSharedPreferences("FilterBooks",
                        Context.MODE_PRIVATE)
                        .getInt("sort_state", 1)
                MaterialDialog(mContext).show {
                    title(R.string.sort_title)
                    positiveButton(R.string.positive_choise_text)
                    negativeButton(R.string.negative_choise_text)
                    listItemsSingleChoice(
                            items = SortByBooksList(mContext).sort_variables,
                            initialSelection = selectedIndex,
                            selection = { _, index, _ ->
                                if (selectedIndex != index) {
                                    mContext.getSharedPreferences("FilterBooks",
                                            Context.MODE_PRIVATE)
                                            .edit()
                                            .putInt("sort_state", index)
                                            .apply()
                                    invalidateSort()
                                    selectedIndex = index
                                }
                            })
                }
            }
        }catch (e:VerifyError){}
        loadBooksList()

    }

    /**
     * Refreshes the sort bar label and forces a reload from page 1 with the stored sort.
     */
    fun invalidateSort(){
        val sort_block_text:TextView = sortBlock!!.findViewById(R.id.sortblock_sorttype)!!
        sort_block_text!!.text = SortByBooksList(mContext).sortText
        loaded_books_list = false
        loadBooksList()
    }

    private fun loadBooksList(){
        if(!loaded_books_list){
            // A fresh load restarts paging. loading stays true until a first page arrives, which
            // keeps the scroll listener from paging an old list.
            page = 1
            total_books = 0
            loading = true

            if(NetworkConn.isNetworkConnected(mContext)) {
                // During pull-to-refresh the swipe spinner already shows progress, so the bar is
                // shown only for other reloads.
                if(!swipeToRefresh.isRefreshing) {
                    loadOpsBar.visibility = ProgressBar.VISIBLE
                }
                notifyTextView.visibility = TextView.GONE
                bookRecyclerView.visibility = RecyclerView.GONE

                // The genre, author and reader lists are fetched first because
                // buildBooksRequestMap needs them to turn stored filter names into ids. All four
                // calls run one after another off the UI thread.
                doAsync {
                    var booksApi = BooksApi(mContext)
                    var genres = GenresApi(mContext).getGenres()
                    var authors = AuthorsApi(mContext).getAuthorsList()
                    var readers = ReadersApi(mContext).getReadersList()

                    var used_books = booksApi.getBooks(buildBooksRequestMap(genres,authors, readers))

                    uiThread {
                        // A null reply leaves the previous adapter and books in place, but the
                        // spinners and the list are still reset below.
                        if(used_books != null) {
                            books = used_books!!.data
                            total_books = used_books!!.total
                            last_page = used_books!!.last_page

                            adapter = BooksAdapter( mContext,books!!,{book -> bookClicked(book)}, total_books)

                            if(!isNativeAdsDisabled) {
                                // The wrapper gets the remote "native_ads_step" value, which is 5
                                // when the remote config has none.
                                nativeAdsWrapperBooks = AppodealWrapperBooksAdapter(adapter, RemoteConfigFB(mContext).getInt("native_ads_step",5), isNativeAdsDisabled)
                                bookRecyclerView.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(nativeAdsWrapperBooks))
                            }else{
                                bookRecyclerView.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter( adapter))
                            }

                            bookRecyclerView.addOnScrollListener(setRecycleScrollListener())
                            loading = false
                        }

                        // Top padding equal to the sort bar height keeps the first item from
                        // sitting under the bar. hideBlocks removes it.
                        bookRecyclerView.setPadding(0,sortBlock.height,0,0)
                        bookRecyclerView.visibility = RecyclerView.VISIBLE
                        loadOpsBar!!.visibility = ProgressBar.GONE

                        try{
                            if (onbLearn != null) {
                                onbLearn.run("basic_activity")
                            }
                        }catch (e:IllegalStateException){}
                        swipeToRefresh.isRefreshing = false
                    }
                }
            }else{
                // Offline: the list is hidden behind the no-network message. loaded_books_list is
                // still set below, so only a refresh, sort or switch change tries again.
                bookRecyclerView.visibility = RecyclerView.GONE
                notifyTextView.setText(R.string.no_network)
                notifyTextView.visibility = TextView.VISIBLE
                loadOpsBar.visibility = ProgressBar.GONE
                swipeToRefresh.isRefreshing = false
            }
            loaded_books_list = true
        }
    }

    /**
     * Runs on background threads in both callers and reads page at call time. For example, with
     * page 2 and the switch on, it gives "page"="2", "per_page"="15" and "hide_listened"="1".
     */
    fun buildBooksRequestMap(origin_genres:ArrayList<Genre>?,origin_authors:ArrayList<AuthorItem>?, origin_readers:ArrayList<ReaderItem>?):Map<String,String>{
        var sortBooksList = SortByBooksList(mContext)
        var request_books_params = mutableMapOf(
                "billed" to BillingOps(mContext).getBooksReqBilledParam(),
                "page" to page.toString(),
                "per_page" to per_page.toString(),
                "sort" to sortBooksList.sortMode!!,
                "sort_by" to sortBooksList.sortColumn!!,
                "hide_listened" to (if(hide_listened) 1 else 0).toString()
        )
        val genres_sort = mContext.getSharedPreferences("FilterBooks",
                Context.MODE_PRIVATE).getString("genres_sort", null)
        // Filters are stored as names joined by ", ". For example, "A, B" becomes ids joined by
        // commas, such as "3,7" if the lookup gives 3 and 7. The matching origin list must be
        // non-null whenever a filter is stored.
        if((genres_sort!= null) && (genres_sort!!.length > 0)){
            var genres = ArrayList<String>()
            for(gr in genres_sort.split(", ")){
                genres.add(
                        GenreToId.genreToId(gr,origin_genres!!).toString()
                )
            }
            request_books_params["genres"] =  genres.joinToString(",")
            filter_set = true
        }

        val authors_sort = mContext.getSharedPreferences("FilterBooks",
                Context.MODE_PRIVATE).getString("authors_sort", null)
        if((authors_sort!= null) && (authors_sort!!.length > 0)){
            var authors = ArrayList<String>()
            for(gr in authors_sort.split(", ")){
                authors.add(
                        AuthorToId.authorToId(gr,origin_authors!!).toString()
                )
            }
            request_books_params["authors"] =  authors.joinToString(",")
            filter_set = true
        }
        val readers_sort = mContext.getSharedPreferences("FilterBooks",
                Context.MODE_PRIVATE).getString("readers_sort", null)
        if((readers_sort!= null) && (readers_sort!!.length > 0)){
            var readers = ArrayList<String>()
            for(gr in readers_sort.split(", ")){
                readers.add(
                        ReaderToId.readerToId(gr,origin_readers!!).toString()
                )
            }
            request_books_params["readers"] =  readers.joinToString(",")
            filter_set = true
        }
        return request_books_params
    }

    /**
     * The first fully visible position is stored before BookActivity opens, so onResume can scroll
     * back to it.
     */
    fun bookClicked(book: Book){
        val layoutManager = bookRecyclerView.layoutManager
        val position = (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        mContext.getSharedPreferences("AppStates",Context.MODE_PRIVATE).edit().putInt("main_books_list_position",position).apply()
        val intent = Intent(mContext, BookActivity::class.java).apply {
            putExtra("book_id", book.id)
        }
        startActivity(intent)
    }

    /**
     * Returns a new listener that does two jobs: it shows or hides the sort bar and it starts
     * loading the next page.
     */
    fun setRecycleScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                super.onScrolled(recyclerView, dx, dy)

                // Hysteresis: scrollDist only grows in the direction that would flip the bar, and
                // it is checked before the current dy is added. For example, while the bar is
                // visible, scrolls of 10, 10, 10 reach 30, and the bar hides on the fourth event.
                if(isVisibleBlocks){
                    if(scrollDist > visibleMINIMUM){
                        hideBlocks()
                        scrollDist = 0
                        isVisibleBlocks = false
                    }
                }else{
                    if(scrollDist < -visibleMINIMUM){
                        showBlocks()
                        scrollDist = 0
                        isVisibleBlocks = true
                    }
                }

                if((isVisibleBlocks && dy > 0) || (!isVisibleBlocks && dy < 0))
                    scrollDist += dy

                // The last item is in view when childCount plus the first visible position reaches
                // itemCount. For example, 3 children from position 12 of 15 gives 15 >= 15.
                val visibleItemCount = viewManager.childCount
                val totalItemCount = viewManager.itemCount
                val pastVisiblesItems = viewManager.findFirstVisibleItemPosition()


                if (!loading) {
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // Paging stops once the item count passes the server total, or when the
                        // last page has been requested.
                        if(totalItemCount <= total_books){
                            if(page < last_page) {
                                // Set before the background work so later scroll events in the
                                // meantime start no second request. It is cleared when a page
                                // arrives or the request fails.
                                loading = true
                                // Incremented on the UI thread, where a reload resets it, before
                                // the map is built, because buildBooksRequestMap reads page.
                                page++
                                val nextPage = page
                                doAsync {
                                    var used_books:Books? = null
                                    if (NetworkConn.isNetworkConnected(mContext)) {
                                        val booksApi = BooksApi(mContext)
                                        var genres = GenresApi(mContext).getGenres()
                                        var authors = AuthorsApi(mContext).getAuthorsList()
                                        var readers = ReadersApi(mContext).getReadersList()

                                        used_books = booksApi.getBooks(buildBooksRequestMap(genres,authors,readers))
                                    }
                                    uiThread {
                                        // A refresh, sort or filter change meanwhile has reset
                                        // page, and this page belongs to the list it replaced.
                                        if (page != nextPage) return@uiThread
                                        used_books?.let {
                                            // The new page is appended to both books and the
                                            // adapter's data. notifyDataSetChanged goes to the
                                            // outermost adapter, which wraps the books adapter.
                                            books = books!! + (it!!.data)
                                            total_books = it!!.total
                                            last_page = it!!.last_page

                                            adapter.addData(it.data)
                                            bookRecyclerView.adapter!!.notifyDataSetChanged()

                                            loading = false
                                        }
                                        // Offline or failed: the same page is asked for on the
                                        // next scroll.
                                        if (used_books == null) {
                                            page--
                                            loading = false
                                        }
                                    }
                                }

                            }

                        }
                    }
                }
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Every page of the pager gets the choice; only the page on show opened the menu.
        if (!userVisibleHint) return super.onContextItemSelected(item)
        // The adapter exists only after a first page has loaded. Until then the menu choice is
        // ignored.
        if(!this::adapter.isInitialized){
            return super.onContextItemSelected(item)
        }

        // The book and position come from the adapter, and an action runs only when both are
        // non-null.
        val book_id = adapter.getBookId()
        val position = adapter.getPosition()

        if (!NetworkConn.isNetworkConnected(mContext)) {
            val toast = Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT)
            toast.show()
            return super.onContextItemSelected(item)
        }
        if(book_id != null && position != null){
            when (item.itemId) {
                R.id.add_book_in_my_books -> {
                    val booksDBHelper = BooksBDHelper(mContext)
                    val countBooks = booksDBHelper.count()

                    // When check() is false and the local store already holds 3 or more books, the
                    // user is offered subscriptions and nothing is added.
                    if(!BillingOps(mContext).check() && countBooks >= 3){
                        MaterialDialog(mContext).show {
                            message(R.string.newbooks_only_for_subs)
                            positiveButton(R.string.profile_subscriptions) {
                                val intent = Intent(mContext, SubsListActivity::class.java)
                                startActivity(intent)
                            }
                            negativeButton(R.string.no)
                        }
                    }else{
                        loadOpsBar.visibility = ProgressBar.VISIBLE
                        doAsync {

                            // The server call and the local sync run in turn. Their results are
                            // not checked here, so the confirmation toast follows once both
                            // return.
                            UserApi(mContext).addBookToMustListen(book_id)
                            UserSyncProcessing(mContext).addToMyBooks(book_id)

                            uiThread {
                                val toast = Toast.makeText(mContext, R.string.added_in_my_books, Toast.LENGTH_SHORT)
                                toast.show()
                                loadOpsBar.visibility = ProgressBar.GONE
                            }
                        }
                    }
                }
                R.id.mark_book_as_listened -> {
                    loadOpsBar.visibility = ProgressBar.VISIBLE
                    doAsync {
                        val booksApi = BooksApi(mContext)
                        // The server is updated off the UI thread. Then the local table and the
                        // adapter's flag are updated, and the list is redrawn.
                        booksApi.setBookAsListened(book_id)

                        uiThread {
                            val lbDBHelper = ListenedBooksDBHelper(mContext)
                            lbDBHelper.setListened(book_id)

                            adapter.setBookListened(book_id)
                            bookRecyclerView.adapter!!.notifyDataSetChanged()

                            loadOpsBar.visibility = ProgressBar.GONE
                        }
                    }
                }
                R.id.unmark_book_as_listened -> {
                    loadOpsBar.visibility = ProgressBar.VISIBLE
                    doAsync {
                        val booksApi = BooksApi(mContext)
                        booksApi.unsetBookAsListened(book_id)

                        uiThread {
                            val lbDBHelper = ListenedBooksDBHelper(mContext)
                            lbDBHelper.unsetListened(book_id)
                            adapter.unsetBookListened(book_id)
                            bookRecyclerView.adapter!!.notifyDataSetChanged()

                            loadOpsBar.visibility = ProgressBar.GONE
                        }
                    }
                }
            }
        }


        return super.onContextItemSelected(item)
    }

    /**
     * Slides the bar up by its own height plus 20 pixels and drops the list's top padding so the
     * list uses the space.
     */
    fun hideBlocks(){
        sortBlock.animate().translationY(-sortBlock.height.toFloat() - 20).setInterpolator(AccelerateInterpolator(2F))
        bookRecyclerView.setPadding(0,0,0,0)
    }

    /**
     * Reverses hideBlocks. The padding comes back at once while the bar animates in.
     */
    fun showBlocks(){
        sortBlock.animate().translationY(0f).setInterpolator(DecelerateInterpolator(2F))
        bookRecyclerView.setPadding(0,sortBlock.height,0,0)
    }

    /**
     * Saves the scroll position so onResume can restore it after the fragment comes back.
     */
    override fun onPause() {
        super.onPause()
        val layoutManager = bookRecyclerView.layoutManager
        val position = (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        mContext.getSharedPreferences("AppStates",Context.MODE_PRIVATE).edit().putInt("main_books_list_position",position).apply()
    }

    override fun onResume() {
        super.onResume()
        // Billing state is read again here, but it only takes effect when loadBooksList next
        // builds an adapter.
        isNativeAdsDisabled = BillingOps(mContext).check()

        val sort_block_text:TextView = sortBlock.findViewById(R.id.sortblock_sorttype)
        sort_block_text.text = SortByBooksList(mContext).sortText

        // Restores the position saved by bookClicked or onPause, which is 0 when none was saved.
        val old_pos:Int = mContext.getSharedPreferences("AppStates",
                Context.MODE_PRIVATE).getInt("main_books_list_position",0)
        (bookRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(old_pos)
        showBlocks()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterForContextMenu(bookRecyclerView)
        // The saved position is removed, so a later new instance opens at the top.
        mContext.getSharedPreferences("AppStates",Context.MODE_PRIVATE).edit().remove("main_books_list_position").apply()
    }

}
