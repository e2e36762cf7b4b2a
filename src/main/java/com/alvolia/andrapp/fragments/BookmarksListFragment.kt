/*
 * Shows the user's bookmarks, grouped by book, as a one- or two-column list that loads from the
 * server page by page. onCreateView builds the views and calls initList, which calls loadList to
 * fetch the first page on a background thread and to install the adapter and a scroll listener.
 * That listener fetches later pages and appends them to the list. The flags loaded_bkms_list and
 * loading, together with page and last_page, are shared by the first load, swipe refresh and
 * paging, and they decide which request may start. The scroll position is kept in shared
 * preferences across pause and resume and is removed on destroy.
 */
package com.alvolia.andrapp.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alvolia.andrapp.BookmarksBookActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.adapters.BookmarksBookAdapter
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.objects.bookmarks.BookmarksBook
import com.alvolia.andrapp.objects.bookmarks.BookmarksBooks
import com.alvolia.andrapp.utils.NetworkConn

import java.io.File

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BookmarksListFragment : Fragment() {

    lateinit var mContext: Context
    private var frg: View? = null
    private var container: ViewGroup? = null

    // rv
    var loaded_bkms_list = false
    lateinit var recyclerView: RecyclerView
    lateinit var viewManager: GridLayoutManager
    lateinit var adapter: BookmarksBookAdapter

    // loading
    lateinit var loadOpsBar: ProgressBar
    lateinit var swipeToRefresh: SwipeRefreshLayout
    lateinit var notifyTextView: TextView

    // books
    var bookmarks_books: Array<BookmarksBook>? = null
    /**
     * Total count reported by the server; the scroll listener requests no more pages once the
     * number of loaded items is above it.
     */
    var total_bkms: Long = 0
    /**
     * True while a request is running; the scroll listener starts no new page while it is set.
     */
    var loading = false
    /**
     * Last page requested, starting at 1; last_page is replaced by the server's value after each
     * successful response.
     */
    var page: Int = 1
    var last_page: Int = 5
    private var per_page = 15

    /**
     * When container is null, the inflated view is returned before any field is set, so the list
     * is not loaded. Otherwise the context comes from container, and the layout's root view must
     * be the SwipeRefreshLayout, because it is cast to one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        frg = inflater.inflate(R.layout.fragment_list_bookmarks, null)
        this.container = container
        if (this.container == null) return frg!!
        mContext = this.container!!.context
        recyclerView = frg!!.findViewById(R.id.MainRecycle)

        // ориентация устройства
        if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape shows two items per row, portrait one.
            viewManager = GridLayoutManager(mContext, 2)
        } else {
            viewManager = GridLayoutManager(mContext, 1)
        }

        // текст оповещения
        notifyTextView = frg!!.findViewById(R.id.notifTextView)

        // свайп и анимация загрузки
        swipeToRefresh = frg!! as SwipeRefreshLayout
        loadOpsBar = swipeToRefresh.findViewById<ProgressBar>(R.id.longOpsBar)

        // обновление списка
        swipeToRefresh.setOnRefreshListener {
            // очищаем кэш
            loaded_bkms_list = false
            // loaded_bkms_list is cleared first because loadList does nothing while it is true;
            // the okhttp folder under the cache directory is then deleted before reloading.
            File("${mContext.cacheDir}/okhttp").deleteRecursively()
            loadList()
        }

        // загрузка/инит списка закладок
        initList()

        return frg!!
    }

    private fun initList() {
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = viewManager
        loadList()
    }

    /**
     * Runs only while loaded_bkms_list is false. It sets the flag to true at the end, before the
     * request returns, so calls made during a load start nothing. Offline it also sets the flag,
     * so after that only a swipe refresh loads again.
     */
    private fun loadList() {
        if (!loaded_bkms_list) {

            page = 1
            total_bkms = 0
            loading = true

            if (NetworkConn.isNetworkConnected(mContext)) {
                // A swipe already shows its own spinner, so the progress bar appears only for a
                // load that was not started by a swipe.
                if (!swipeToRefresh.isRefreshing) {
                    loadOpsBar.visibility = View.VISIBLE
                }
                notifyTextView.visibility = View.GONE
                recyclerView.visibility = View.GONE

                doAsync {
                    val api = UserApi(mContext)
                    var bkmData: BookmarksBooks? = null

                    // buildBooksRequestMap reads page on this background thread, and page was set
                    // to 1 above.
                    bkmData = api.getBookmarksGroupBooks(
                        buildBooksRequestMap()
                    )
                    uiThread {
                        // If the request returns null, the list is shown with its current adapter
                        // and loading stays true, so no further page is requested until a refresh.
                        if ((bkmData != null)) {
                            // An empty result shows the no-bookmarks message instead of the list.
                            if (bkmData!!.total == 0L) {
                                recyclerView.visibility = View.GONE
                                notifyTextView.setText(R.string.bookmark_no_message)
                                notifyTextView.visibility = View.VISIBLE
                                loadOpsBar.visibility = View.GONE
                                swipeToRefresh.isRefreshing = false

                                loaded_bkms_list = true
                                return@uiThread
                            }

                            bookmarks_books = bkmData!!.data
                            total_bkms = bkmData!!.total
                            last_page = bkmData!!.last_page.toInt()
                            adapter = BookmarksBookAdapter(mContext,
                                bookmarks_books!!, { book: BookmarksBook -> bkmClicked(book) }, total_bkms)
                            // The adapter is wrapped in two animation adapters; the paging code
                            // notifies the outer wrapper rather than adapter itself.
                            recyclerView.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(adapter))
                            recyclerView.addOnScrollListener(setRecycleScrollListener())
                            loading = false
                        }
                        recyclerView.visibility = View.VISIBLE
                        loadOpsBar.visibility = View.GONE
                        swipeToRefresh.isRefreshing = false
                    }
                }
            } else {
                recyclerView.visibility = View.GONE
                notifyTextView.setText(R.string.no_network)
                notifyTextView.visibility = View.VISIBLE
                loadOpsBar.visibility = View.GONE
                swipeToRefresh.isRefreshing = false
            }

            loaded_bkms_list = true
        }
    }

    /**
     * Example: with page 3 the map is group_by_books=1 and page=3.
     */
    fun buildBooksRequestMap(): MutableMap<String, String> {
        return mutableMapOf("group_by_books" to "1", "page" to page.toString())
    }

    fun bkmClicked(bookmark_book: BookmarksBook) {

        val intent = Intent(mContext, BookmarksBookActivity::class.java)
        // The book screen receives only the book_id extra.
        intent.putExtra("book_id", bookmark_book.book_id)
        startActivity(intent)

    }

    fun setRecycleScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = viewManager.childCount
                val totalItemCount = viewManager.itemCount
                val pastVisibleItems = viewManager.findFirstVisibleItemPosition()

                // Asks for the next page once the last item is on screen. Example: with 15 items,
                // the first visible at 12 and 3 visible, 12 + 3 >= 15; with total_bkms 40, page 1
                // and last_page 3, page becomes 2 and that page is requested.
                if ((
                            !loading
                                    and (visibleItemCount + pastVisibleItems >= totalItemCount)
                                    and (totalItemCount <= total_bkms)
                            ) and (page < last_page)
                ) {
                    loading = true

                    var bkmData: BookmarksBooks? = null
                    // page is advanced before the request so that buildBooksRequestMap sends the
                    // new number; nextPage keeps that number for the check after the response.
                    page++
                    val nextPage = page
                    doAsync {
                        val api = UserApi(mContext)
                        // Offline, bkmData stays null; the page is then stepped back and loading
                        // cleared, so the next scroll asks for it again.
                        if (NetworkConn.isNetworkConnected(mContext))
                            bkmData = api.getBookmarksGroupBooks(buildBooksRequestMap())
                        uiThread {
                            // A refresh meanwhile has reset page, and this page belongs to the list
                            // it replaced.
                            if (page != nextPage) return@uiThread
                            // nextPage is always at least 2 and a refresh resets page to 1, so a
                            // result from before a refresh never passes the check above.
                            if ((bkmData != null)) {
                                // New items go into both bookmarks_books and the adapter, and the
                                // outer animation wrapper is told that the whole data set changed.
                                bookmarks_books = bookmarks_books!! + bkmData!!.data!!
                                total_bkms = bkmData!!.total!!
                                last_page = bkmData!!.last_page!!.toInt()
                                adapter.addData(bkmData!!.data!!)
                                recyclerView.adapter!!.notifyDataSetChanged()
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
     * GridLayoutManager extends LinearLayoutManager, so the cast holds. The first fully visible
     * position is stored under a fixed key in the AppStates preferences.
     */
    override fun onPause() {
        super.onPause()

        val sharedPreferences = mContext.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()

        val lManager = recyclerView.layoutManager as LinearLayoutManager
        val position = lManager.findFirstCompletelyVisibleItemPosition()
        edit.putInt("bookmarks_books_list_position", position).apply()
    }

    override fun onResume() {
        super.onResume()
        val sharedPreferences = mContext.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        // With no stored value, the list scrolls to position 0.
        val position = sharedPreferences.getInt("bookmarks_books_list_position", 0)
        val lManager = recyclerView.layoutManager as LinearLayoutManager
        lManager.scrollToPosition(position)
    }

    override fun onDestroy() {
        super.onDestroy()
        val sharedPreferences = mContext.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        // Removing the key means a newly created fragment starts at the top instead of the last
        // saved position.
        edit.remove("bookmarks_books_list_position").apply()
    }
}
