/*
 * Shows a paged grid of book series fetched from BooksSeriesApi, with pull-to-refresh and more
 * pages loaded as the user scrolls. onCreateView wires the views and calls initSeriesList, which
 * calls loadSeriesList to fetch page 1 on a background thread and build the adapter on the UI
 * thread. The scroll listener attached after that load shares page, loading, last_page and
 * total_series with it to request later pages and append them. The list position is kept in the
 * AppStates shared preferences: saved on pause and on item click, restored on resume and removed
 * on destroy.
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

import com.alvolia.andrapp.BooksSeries
import com.alvolia.andrapp.R
import com.alvolia.andrapp.adapters.BookSeriesAdapter
import com.alvolia.andrapp.api.BooksSeriesApi
import com.alvolia.andrapp.objects.series.Series
import com.alvolia.andrapp.objects.series.SingleSeries
import com.alvolia.andrapp.utils.NetworkConn

import java.io.File

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BookSeriesFragment : Fragment() {

    /**
     * Root view from onCreateView; its layout root is cast to SwipeRefreshLayout below.
     */
    private var frg: View? = null
    private lateinit var notifyTextView: TextView
    internal lateinit var loadOpsBar: ProgressBar
    internal var container: ViewGroup? = null
    internal lateinit var bookRecyclerView: RecyclerView
    internal lateinit var viewManager: GridLayoutManager
    /**
     * Guard for loadSeriesList: once true, further calls do nothing until the refresh listener
     * clears it.
     */
    private var loaded_series_list: Boolean = false
    internal lateinit var swipeToRefresh: SwipeRefreshLayout
    internal lateinit var adapter: BookSeriesAdapter
    internal lateinit var series: Array<SingleSeries>
    /**
     * True while a fetch is pending; the scroll listener starts no new page request while it is
     * set.
     */
    internal var loading: Boolean = false
    /**
     * Page to request; buildRequestMap reads it, so it must be set before each request is built.
     */
    internal var page = 1
    private var per_page = 10
    internal var total_series = 0L
    /**
     * Initial upper bound, used only until the first response replaces it with the server's
     * last_page.
     */
    internal var last_page = 5


    override
    fun onCreateView(
        inflater: LayoutInflater, mcontainer: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent, so the layout is not attached here.
        frg = inflater.inflate(R.layout.fragment_book_series, null)
        container = mcontainer
        // Everything below takes its context from container, so without a parent the bare view is
        // returned and no other field is set up.
        if (container == null) {
            return frg
        }

        bookRecyclerView = frg!!.findViewById(R.id.BooksRecycle)


        // Two columns in landscape, one otherwise; onPause and onResume cast this to
        // LinearLayoutManager, which GridLayoutManager extends.
        viewManager = when (container!!.context.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                GridLayoutManager(container!!.context, 2)
            }
            else -> {
                GridLayoutManager(container!!.context, 1)
            }
        }

        // for empty list or network error
        notifyTextView = frg!!.findViewById(R.id.notifTextView)
        // book series list page reload
        swipeToRefresh = (frg as SwipeRefreshLayout)
        // long ops progress
        loadOpsBar = swipeToRefresh.findViewById(R.id.longOpsBar)
        swipeToRefresh.setOnRefreshListener {
            loaded_series_list = false // for force reload
            // Removes the okhttp folder under the app cache directory before page 1 is fetched
            // again.
            File("${container!!.context.cacheDir}/okhttp").deleteRecursively()
            loadSeriesList()
        }

        initSeriesList()


        return frg
    }

    private fun initSeriesList() {
        bookRecyclerView.setHasFixedSize(false)
        bookRecyclerView.layoutManager = viewManager

        loadSeriesList()
    }

    /**
     * Resets paging to page 1 and replaces the whole list, or shows the no-network message when
     * offline.
     */
    private fun loadSeriesList() {
        if (!loaded_series_list) {
            page = 1 // for reset page
            total_series = 0L
            // If the response is null, loading stays true, which keeps the scroll listener from
            // paging a list that never loaded.
            loading = true
            if (NetworkConn.isNetworkConnected(container!!.context)) {
                // During a pull-to-refresh the swipe indicator already shows progress, so the bar
                // is shown only for other loads.
                if (!swipeToRefresh.isRefreshing) {
                    loadOpsBar.visibility = View.VISIBLE
                }

                notifyTextView.visibility = View.GONE
                bookRecyclerView.visibility = View.GONE

                doAsync {
                    val series_data = BooksSeriesApi(container!!.context).getAllSeries(buildRequestMap())
                    uiThread {
                        // A null result leaves any earlier list and adapter in place and only
                        // hides the progress views.
                        if (series_data != null) {
                            series = series_data.data
                            total_series = series_data.total
                            last_page = series_data.last_page

                            // A new adapter replaces the old one, so after a refresh the list
                            // holds page 1 data only.
                            adapter = BookSeriesAdapter(container!!.context, series, ::seriesClicked, total_series)
                            bookRecyclerView.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(adapter))

                            // The listener is attached only after the first page arrives, so
                            // paging cannot begin before series and adapter are initialized.
                            bookRecyclerView.addOnScrollListener(setRecycleScrollListener());

                            loading = false
                        }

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

            // Set as soon as the request starts, or fails for lack of network, so a second call
            // before a refresh does nothing.
            loaded_series_list = true
        }
    }

    /**
     * With page 3 this gives {"page": "3", "per_page": "10", "only_with_cover": "1"}.
     */
    internal fun buildRequestMap(): Map<String, String> {
        return mutableMapOf(
            "page" to page.toString(),
            "per_page" to per_page.toString(),
            "only_with_cover" to "1"
        )
    }

    /**
     * Saves the first fully visible position so onResume can scroll back after BooksSeries
     * returns, then opens that activity with the series id.
     */
    internal fun seriesClicked(series: SingleSeries) {
        val firstVisItem = (bookRecyclerView.layoutManager as GridLayoutManager).findFirstCompletelyVisibleItemPosition()

        val appStatesEditor = container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit()
        appStatesEditor.putInt("series_books_list_position", firstVisItem).apply()
        container!!.context.startActivity(Intent(container!!.context, BooksSeries::class.java).apply {
            putExtra("series_id", series.id)
        })
    }

    internal fun setRecycleScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                var visibleItemCount = viewManager.childCount
                var itemCount = viewManager.itemCount
                var pastVisItem = viewManager.findFirstVisibleItemPosition()

                // Example: 10 items, 4 on screen, first visible at 6, total 25, page 1, last_page
                // 3; 4 + 6 >= 10 and 10 <= 25 and 1 < 3, so page 2 is requested.
                if (!loading
                    && visibleItemCount + pastVisItem >= itemCount
                    && itemCount <= total_series
                    && page < last_page
                ) {
                    loading = true
                    // Advanced on the UI thread before buildRequestMap runs so the request asks for
                    // the next page; a null response steps it back and clears loading.
                    page += 1
                    val nextPage = page

                    doAsync {
                        var series_data: Series? = null
                        // Without a network series_data stays null, which takes the rollback
                        // branch below.
                        if (NetworkConn.isNetworkConnected(container!!.context)) {
                            series_data = BooksSeriesApi(container!!.context).getAllSeries(buildRequestMap())
                        }
                        uiThread {
                            // A refresh meanwhile has reset page, and this page belongs to the list
                            // it replaced.
                            if (page != nextPage) return@uiThread
                            // Returning early above leaves loading set; the refresh that changed
                            // page clears it when its own response is non-null.
                            if (series_data != null) {
                                // series grows by concatenation and adapter.addData gets the same
                                // items; the notify goes to the animation wrapper that the
                                // RecyclerView holds.
                                series += series_data!!.data
                                total_series = series_data!!.total
                                last_page = series_data!!.last_page

                                adapter.addData(series_data!!.data)

                                bookRecyclerView.adapter!!.notifyDataSetChanged()

                                loading = false
                            } else {
                                // Steps page back so the same page is requested again on the next
                                // scroll that meets the conditions.
                                page -= 1
                                loading = false
                            }
                        }
                    }
                }
            }

        }
    }


    /**
     * Stores the first fully visible position so onResume can restore it.
     */
    override fun onPause() {
        super.onPause()
        val firstVisItem = (bookRecyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        val appStatesEditor = container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit()
        appStatesEditor.putInt("series_books_list_position", firstVisItem).apply()
    }


    override fun onResume() {
        super.onResume()
        // Defaults to 0, the top of the list, when no position has been saved.
        val position = container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).getInt("series_books_list_position", 0)
        (bookRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(position)
    }


    /**
     * Removing the key makes the next fragment instance start from the top.
     */
    override fun onDestroy() {
        super.onDestroy()
        val appStatesEditor = container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit()
        appStatesEditor.remove("series_books_list_position").apply()
    }
}
