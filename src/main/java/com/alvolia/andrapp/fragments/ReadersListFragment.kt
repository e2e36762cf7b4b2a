/*
 * Shows a paged list of readers from ReadersApi in a RecyclerView, with pull-to-refresh and
 * load-on-scroll paging. onCreateView builds a one- or two-column grid and calls initReadersList,
 * which runs loadReadersList to fetch the first page on a background thread and install a new
 * adapter. The scroll listener added after that load fetches later pages and appends them to the
 * same adapter, sharing page, loading, total_readers and last_page with loadReadersList. The first
 * fully visible position is saved to shared preferences on pause, restored on resume and removed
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
import com.alvolia.andrapp.AuthorOrReaderActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.adapters.ReadersAdapter
import com.alvolia.andrapp.api.ReadersApi
import com.alvolia.andrapp.objects.readers.Reader
import com.alvolia.andrapp.objects.readers.Readers
import com.alvolia.andrapp.utils.NetworkConn
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter
import java.io.File
import kotlin.io.deleteRecursively
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ReadersListFragment : Fragment() {
    private var frg: View? = null
    internal var container: ViewGroup? = null
    internal lateinit var adapter: ReadersAdapter
    /**
     * While true, the scroll listener starts no new page request, so only one next-page fetch runs
     * at a time.
     */
    internal var loading: Boolean = false
    internal var readers: Array<Reader>? = null
    internal var total_readers: Long = 0

    private lateinit var notifyTextView: TextView

    internal var page = 1
    /**
     * Stays 5 until a response supplies the real value; paging stops once page reaches it.
     */
    internal var last_page: Long = 5
    private var per_page = 15

    internal lateinit var ReadersList: RecyclerView

    /**
     * Once true, loadReadersList does nothing; only a swipe refresh clears it to reload from page
     * 1.
     */
    private var loaded_readers_list = false

    internal lateinit var loadOpsBar: ProgressBar

    internal lateinit var viewManager: GridLayoutManager

    private lateinit var swipeToRefresh: SwipeRefreshLayout

    override fun onCreateView(
            inflater: LayoutInflater,
            mContainer: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The root view is cast to SwipeRefreshLayout further down, so the layout's root must be
        // one.
        frg = inflater.inflate(R.layout.fragment_readers_list, null)

        container = mContainer
        // Without a container the view is returned unwired, since the setup below needs the
        // container's context.
        if (container == null) {
            return frg
        }

        ReadersList = frg!!.findViewById(R.id.ReadersList)

        // Landscape gives two columns, so 15 readers fill 8 rows instead of 15.
        viewManager =
                if (container!!.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    GridLayoutManager(container!!.context, 2)
                else GridLayoutManager(container!!.context, 1)

        notifyTextView = frg!!.findViewById<TextView>(R.id.notifTextView)
        swipeToRefresh = frg as SwipeRefreshLayout
        loadOpsBar = frg!!.findViewById(R.id.longOpsBar)
        swipeToRefresh.setOnRefreshListener {
            loaded_readers_list = false
            // Deletes the okhttp folder in the cache directory before reloading, so a response
            // stored there is not served again.
            File("${container!!.context.cacheDir}/okhttp").deleteRecursively()
            loadReadersList()
        }

        initReadersList()
        return frg
    }

    private fun initReadersList() {
        ReadersList.setHasFixedSize(false)
        ReadersList.layoutManager = viewManager

        loadReadersList()
    }

    private fun loadReadersList() {
        if (!loaded_readers_list) {
            page = 1
            // A placeholder count until the first page's response replaces it.
            total_readers = 5
            loading = true

            val context = container!!.context

            // Offline, the list and spinners are hidden and a message is shown; the loaded flag
            // stays false, so the next refresh tries again.
            if (!NetworkConn.isNetworkConnected(context)) {
                ReadersList.visibility = View.GONE
                notifyTextView.setText(R.string.no_network)
                notifyTextView.visibility = View.VISIBLE
                loadOpsBar.visibility = View.GONE
                swipeToRefresh.isRefreshing = false
                return
            }

            // During a pull refresh the swipe spinner is already showing, so the progress bar is
            // shown only for other loads.
            if (!swipeToRefresh.isRefreshing) loadOpsBar.visibility = View.VISIBLE
            notifyTextView.visibility = View.GONE
            ReadersList.visibility = View.GONE

            // The network call runs off the main thread; views are touched only inside uiThread.
            doAsync {
                val readersData =
                        ReadersApi(container!!.context).getReaders(buildRequestMap())
                uiThread {
                    // A null response keeps the previous readers and adapter, and the list is made
                    // visible again.
                    if (readersData != null) {
                        with(readersData) {
                            readers = data
                            total_readers = total
                            this@ReadersListFragment.last_page = last_page
                        }
                        adapter = ReadersAdapter(
                                container!!.context,
                                readers!!,
                                {
                                    readerClicked(it)}, total_readers
                        )
                        // The adapter sits inside two animation wrappers; the scroll code notifies
                        // the outer wrapper through ReadersList.adapter.
                        ReadersList.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(adapter))
                        // Add Scroll Listener
                        ReadersList.addOnScrollListener(setRecycleScrollListener())
                    }
                    ReadersList.visibility = View.VISIBLE
                    loadOpsBar.visibility = View.GONE
                    swipeToRefresh.isRefreshing = false
                }
            }

            // Both flags are set as soon as the task is started, before its response arrives.
            loaded_readers_list = true
            loading = false
        }
    }

    /**
     * For page 2 this gives page=2 and per_page=15 as string values.
     */
    internal fun buildRequestMap(): Map<String, String> {
        return mapOf(
                "page" to page.toString(),
                "per_page" to per_page.toString()
        )
    }

    /**
     * Opens AuthorOrReaderActivity with type "reader" and the reader's id as extras.
     */
    internal fun readerClicked(reader: Reader) {
        val context = container!!.context
        startActivity(Intent(context, AuthorOrReaderActivity::class.java).apply {
            putExtra("type", "reader")
            putExtra("id", reader.id)
        })
    }

    internal fun setRecycleScrollListener() = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val visibleItemCount = viewManager.childCount
            val totalItemCount = viewManager.itemCount
            val firstVisibleItemPosition = viewManager.findFirstVisibleItemPosition()

            // Example with one column: 5 children from position 10 of 15 gives 15 >= 15, so page 2
            // loads if total_readers is at least 15 and page is below last_page.
            if (!loading
                    && visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    && totalItemCount <= total_readers
                    && page < last_page
            ) {
                loading = true
                var readersData: Readers? = null
                // The page is advanced on the UI thread before buildRequestMap runs, so the
                // request asks for the next page rather than the one already shown.
                page += 1
                val nextPage = page
                doAsync {
                    val context = container!!.context

                    if (NetworkConn.isNetworkConnected(context)) {
                        readersData =
                                ReadersApi(context).getReaders(buildRequestMap())
                    }

                    uiThread {
                        // A refresh meanwhile has reset page, and this page belongs to the list
                        // it replaced.
                        if (page != nextPage) return@uiThread
                        readersData?.let {
                            // Builds a new array with the page appended; the adapter receives the
                            // same items through addData.
                            readers = readers!! + it.data
                            with(it) {
                                total_readers = total
                                this@ReadersListFragment.last_page = last_page
                            }

                            adapter.addData(it.data)
                            // Notifies the outer wrapper so the whole wrapped chain redraws with
                            // the added rows.
                            ReadersList.adapter!!.notifyDataSetChanged()
                            loading = false
                        }
                        // Offline or failed: the same page is asked for on the next scroll.
                        if (readersData == null) {
                            page -= 1
                            loading = false
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The cast holds because GridLayoutManager extends LinearLayoutManager; the position is -1
        // when no item is fully visible.
        val positionIndex =
                (ReadersList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
                .edit().putInt("readers_list_position", positionIndex).apply()
    }

    override fun onResume() {
        super.onResume()
        // Falls back to 0, the top of the list, when no position was saved.
        val scrollPosition =
                container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
                        .getInt("readers_list_position", 0)
        (ReadersList.layoutManager as LinearLayoutManager).scrollToPosition(scrollPosition)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the key makes a newly created list start from the top rather than an old
        // position.
        container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
                .edit().remove("readers_list_position").apply()
    }
}
