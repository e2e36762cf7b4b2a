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
import com.alvolia.andrapp.GenreBooks
import com.alvolia.andrapp.R
import com.alvolia.andrapp.adapters.BookGenresAdapter
import com.alvolia.andrapp.api.GenresApi
import com.alvolia.andrapp.objects.genres.Genre
import com.alvolia.andrapp.objects.genres.Genres
import com.alvolia.andrapp.utils.NetworkConn
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

/**
 * Shows genres in a RecyclerView, loads the first page from GenresApi once the view is created,
 * and appends later pages as the user scrolls near the end. The first fully visible position is
 * saved in the "AppStates" shared preferences and restored from there.
 */
class BookGenresFragment : Fragment() {

    internal lateinit var bookRecyclerView: RecyclerView
    internal lateinit var viewManager: GridLayoutManager
    internal lateinit var adapter: BookGenresAdapter
    /**
     * The parent passed to onCreateView. Every later method gets its Context through it with !!,
     * so they rely on a non-null parent having been received.
     */
    internal var container: ViewGroup? = null
    /**
     * True while a page request is running. The scroll listener starts no new request while it is
     * set.
     */
    internal var loading = false
    /**
     * Lets loadGenresList run only once, until the refresh listener clears it.
     */
    private var loaded_genres_list = false
    private var frg: View? = null
    private lateinit var notifyTextView : TextView
    internal lateinit var swipeToRefresh : SwipeRefreshLayout
    internal lateinit var loadOpsBar : ProgressBar

    internal var genres : Array<Genre>? = null

    /**
     * The last page number asked for. total_genres and last_page keep the values from the initial
     * declarations until the first response replaces them.
     */
    internal var page = 1
    internal var total_genres : Long = 0
    internal var last_page = 5
    private var per_page = 10

    override fun onCreateView(inflater: LayoutInflater, mcontainer: ViewGroup?, savedInstanceState: Bundle?): View? {
        frg = inflater.inflate(R.layout.fragment_book_series, null)
        container = mcontainer

        // Without a parent, the view is returned before any lateinit field below is assigned and
        // before any loading starts.
        if (container == null) {
            return frg
        }

        bookRecyclerView = frg!!.findViewById(R.id.BooksRecycle)

        // One column in portrait and in any other orientation, and two columns in landscape.
        when(container!!.context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                viewManager = GridLayoutManager(container!!.context, 1)
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                viewManager = GridLayoutManager(container!!.context, 2)
            }
            else -> {
                viewManager = GridLayoutManager(container!!.context, 1)
            }
        }

        notifyTextView = frg!!.findViewById(R.id.notifTextView)

        swipeToRefresh = frg as SwipeRefreshLayout
        loadOpsBar = frg!!.findViewById(R.id.longOpsBar)

        swipeToRefresh.setOnRefreshListener {
            // Clearing the flag lets loadGenresList run again, and it starts over from page 1.
            loaded_genres_list = false
            // Drop the cached HTTP responses before reloading the list
            var cacheDirectory = container!!.context.cacheDir
            cacheDirectory = File("$cacheDirectory/okhttp")
            cacheDirectory.deleteRecursively()
            this.loadGenresList()
        }

        this.initGenresList()

        return frg
    }

    private fun initGenresList() {
        // The item count grows as pages are appended.
        bookRecyclerView.setHasFixedSize(false)
        bookRecyclerView.layoutManager = viewManager

        this.loadGenresList()
    }

    private fun loadGenresList() {
        if (!loaded_genres_list) {
            page = 1
            total_genres = 0
            loading = true

            val context = container!!.context
            var genresData: Genres? = null

            if (NetworkConn.isNetworkConnected(context)) {
                // During a pull-to-refresh the swipe spinner is already showing, so the progress
                // bar appears only for other loads.
                if (!swipeToRefresh.isRefreshing) {
                    loadOpsBar.visibility = View.VISIBLE
                }
                notifyTextView.visibility = View.GONE
                bookRecyclerView.visibility = View.GONE

                // The network call runs in the background, and views are touched only inside
                // uiThread.
                doAsync {
                    val genresApi = GenresApi(context)
                    genresData = genresApi.getGenresWithPaginate(buildRequestMap())

                    uiThread {
                        // On a null response the list is made visible again, but genres, the
                        // adapter and the paging values keep their earlier state.
                        if (genresData != null) {
                            genres = genresData!!.data
                            total_genres = genresData!!.total
                            last_page = genresData!!.last_page

                            // Each successful load builds a new adapter from the full first page,
                            // with genreClicked as the click callback. The adapter is wrapped in
                            // fade and slide animation adapters.
                            adapter = BookGenresAdapter(context, genres!!, this@BookGenresFragment::genreClicked, total_genres)
                            bookRecyclerView.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(adapter))
                            bookRecyclerView.addOnScrollListener(setRecycleScrollListener())

                            loading = false
                        }

                        bookRecyclerView.visibility = View.VISIBLE
                        loadOpsBar.visibility = View.GONE
                        swipeToRefresh.isRefreshing = false
                    }
                }
            }
            else {
                bookRecyclerView.visibility = View.GONE
                notifyTextView.setText(R.string.no_network)
                notifyTextView.visibility = View.VISIBLE
                loadOpsBar.visibility = View.GONE
                swipeToRefresh.isRefreshing = false
            }

            // This is set as soon as the request starts, not when it finishes, so a second call
            // made before the response arrives does nothing.
            loaded_genres_list = true
        }
    }

    /**
     * For example, with page 3 and per_page 10 this gives page=3, per_page=10 and
     * only_with_cover=1.
     */
    internal fun buildRequestMap() : MutableMap<String, String> {
        return mutableMapOf("page" to page.toString(), "per_page" to per_page.toString(), "only_with_cover" to "1")
    }

    internal fun genreClicked(genre: Genre) {
        // Stores the first fully visible position under the same key that onPause writes, then
        // opens GenreBooks with the genre's name as an extra.
        val current = (bookRecyclerView.layoutManager as GridLayoutManager).findFirstCompletelyVisibleItemPosition()

        val state = container!!.context.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        val editor = state.edit().putInt("genres_books_list_position", current)
        editor.apply()

        val intent = Intent(container!!.context, GenreBooks::class.java)
        intent.putExtra("genre_name", genre.name)
        container!!.context.startActivity(intent)
    }

    /**
     * Builds a new listener on each call. It reads and updates the fragment's paging fields, so it
     * shares them with loadGenresList.
     */
    internal fun setRecycleScrollListener() : RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Example: 10 items loaded, 4 child views on screen and the first visible at
                // position 6 gives 4 + 6 = 10 >= 10, so the next page is requested.
                val visibleItemCount = viewManager.childCount
                val totalItemCount = viewManager.itemCount
                val pastVisiblesItems = viewManager.findFirstVisibleItemPosition()

                // Load the next page once the end of the list is reached
                if (!loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount <= total_genres && page < last_page) {
                    loading = true
                    var genresData : Genres? = null
                    // Incremented on the UI thread before buildRequestMap so the request carries
                    // the next page number.
                    page++
                    val nextPage = page

                    doAsync {
                        // Both the API object and the connectivity check get their Context from
                        // container on the background thread.
                        val genresApi = GenresApi(container!!.context)

                        if (NetworkConn.isNetworkConnected(container!!.context)) {
                            // When there is no connection, genresData stays null, and the UI block
                            // takes the else branch.
                            genresData = genresApi.getGenresWithPaginate(buildRequestMap())
                        }

                        uiThread {
                            // A refresh meanwhile has reset page, and this page belongs to the list
                            // it replaced.
                            if (page != nextPage) return@uiThread
                            if (genresData != null) {
                                // plus returns a new array holding the old genres followed by the
                                // new page. The adapter gets the same page through addData.
                                genres = genres!!.plus(genresData!!.data)
                                total_genres = genresData!!.total
                                last_page = genresData!!.last_page
                                adapter.addData(genresData!!.data)
                                // The notification goes to the outer animation adapter that is set
                                // on the RecyclerView.
                                bookRecyclerView.adapter!!.notifyDataSetChanged()

                                loading = false
                            } else {
                                // Offline or failed: the same page is asked for on the next scroll.
                                page--
                                loading = false
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // GridLayoutManager extends LinearLayoutManager, so this cast holds for the manager set in
        // initGenresList.
        val current = (bookRecyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        val context = this.container!!.context
        val state = context.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        val editor = state.edit().putInt("genres_books_list_position", current)
        editor.apply()
    }

    override fun onResume() {
        super.onResume()

        val context = this.container!!.context
        val state = context.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        // Falls back to position 0 when no position has been saved.
        val current = state.getInt("genres_books_list_position", 0)
        val layoutManager = bookRecyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPosition(current)
    }

    override fun onDestroy() {
        super.onDestroy()

        val context = this.container!!.context
        val state = context.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        // Removing the key means a newly created fragment starts at the top instead of at the old
        // position.
        val editor = state.edit().remove("genres_books_list_position")
        editor.apply()
    }
}
