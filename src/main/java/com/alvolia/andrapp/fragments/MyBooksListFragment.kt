/*
 * Shows the user's stored books as a grid, read from a local database and optionally filtered by a
 * title search, and opens a book screen when an item is tapped. onCreateView wires the views and
 * listeners, then initMyBooks sets the layout manager and calls loadMyBooksView. That method
 * rebuilds the adapter only while loaded_books_list is false, so search submit, search clear and
 * swipe-to-refresh all reset the flag before calling it. A scroll listener adds up vertical
 * movement to slide the search bar away or back. Context-menu actions call the remote API on a
 * background thread, then update the local database and adapter on the UI thread.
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
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alvolia.andrapp.BookActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.adapters.MyBooksAdapter
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.utils.NetworkConn

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MyBooksListFragment : Fragment() {
    private var container: ViewGroup? = null
    /**
     * Pixels of scroll in one direction needed before the search bar is hidden or shown again.
     */
    private val visibleMINIMUM: Int = 25
    private var isVisibleBlocks: Boolean = true
    private lateinit var search: SearchView
    private var search_string: String? = null
    /**
     * Holds only movement in the direction that would flip isVisibleBlocks, and is reset to 0 on
     * each flip.
     */
    private var scrollDist = 0
    private lateinit var BookRecyclerView: RecyclerView
    private lateinit var adapter: MyBooksAdapter
    /**
     * Guards loadMyBooksView. It is set true after each load, and a load only happens again once a
     * search or refresh clears it.
     */
    private var loaded_books_list = false
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var loadOpsBar: ProgressBar
    private lateinit var notifText: TextView
    private lateinit var BookViewManager: GridLayoutManager
    private lateinit var frg: View

    override fun onCreateView(
            inflater: LayoutInflater, mcontainer: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        frg = inflater.inflate(R.layout.fragment_my_books_list, null)

        container = mcontainer
        // With no parent container the bare view is returned unwired, and the lateinit fields stay
        // uninitialized; onDestroy checks for this.
        if (container == null) {
            return frg
        }
        BookRecyclerView = frg.findViewById(R.id.BooksRecycle)
        registerForContextMenu(BookRecyclerView)

        // Two columns in landscape and one in portrait, chosen once when the view is created.
        if (container!!.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            BookViewManager = GridLayoutManager(container!!.context, 2)
        } else {
            BookViewManager = GridLayoutManager(container!!.context, 1)
        }

        // The root of fragment_my_books_list is cast to SwipeRefreshLayout; any other root type
        // throws ClassCastException here.
        swipeToRefresh = frg as SwipeRefreshLayout
        loadOpsBar = frg.findViewById(R.id.longOpsBar)
        search = frg.findViewById(R.id.search_mybooks)
        notifText = frg.findViewById(R.id.notifTextView)

        search.setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        search_string = query
                        loaded_books_list = false
                        loadMyBooksView()
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        // Elvis binds tighter than <=, so a null or empty query counts as cleared
                        // and reloads the full list. Typing other text does not filter until
                        // submit.
                        if (newText?.length ?: 0 <= 0) {
                            search_string = null
                            loaded_books_list = false
                            loadMyBooksView()
                        }
                        return true
                    }
                }
        )

        initMyBooks()

        // A refresh drops any title filter and reloads every book.
        swipeToRefresh.setOnRefreshListener {
            loaded_books_list = false
            search_string = null
            search.clearFocus()
            loadMyBooksView()
        }

        return frg
    }

    private fun initMyBooks() {


        BookRecyclerView.setHasFixedSize(false)
        BookRecyclerView.layoutManager = BookViewManager

        loadMyBooksView()
    }

    private fun loadMyBooksView() {
        if (!loaded_books_list) {
            BookRecyclerView.visibility = View.GONE

            // The progress bar is skipped while the swipe spinner is already showing, so only one
            // indicator appears.
            if (!swipeToRefresh.isRefreshing) {
                loadOpsBar.visibility = View.VISIBLE
            }
            BookRecyclerView.removeAllViews()

            // Uses searchByTitle when a search string is set, and readAll otherwise.
            val books_models_ary: Array<BookModel?> = if (search_string != null)
                BooksBDHelper(
                        container!!.context
                ).searchByTitle(search_string!!).toTypedArray() else
                BooksBDHelper(
                        container!!.context
                ).readAll().toTypedArray()

            if (!books_models_ary.isEmpty()) {
                notifText.visibility = View.GONE
                // The adapter gets a click callback that routes to bookClicked, plus every entry
                // stored in the DownloadedBooks preferences.
                adapter = MyBooksAdapter(
                        container!!.context,
                        books_models_ary,
                        {
                            book -> bookClicked(book)
                        },
                        container!!.context.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).all
                )
                // The adapter is wrapped in two animation adapters, so notifyItemChanged in
                // onContextItemSelected goes through the outer wrapper.
                BookRecyclerView.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(adapter))

                BookRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        // The check runs before this event's dy is added, so the flip comes one
                        // event late. For example, with the bar visible, downward dy of 10, 10 and
                        // 10 brings scrollDist to 30, and the fourth event hides the bar and
                        // resets it to 0.
                        if (isVisibleBlocks && scrollDist > visibleMINIMUM) {
                            hideBlocks()
                            scrollDist = 0
                            isVisibleBlocks = false
                        } else if (!isVisibleBlocks && scrollDist < -visibleMINIMUM) {
                            showBlocks()
                            scrollDist = 0
                            isVisibleBlocks = true
                        }

                        // Movement against the current direction is ignored rather than
                        // subtracted, so scrollDist never shrinks between flips.
                        if (isVisibleBlocks && dy > 0 || !isVisibleBlocks && dy < 0) {
                            scrollDist += dy
                        }
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
                })

                BookRecyclerView.visibility = View.VISIBLE
            } else {
                // The same message covers an empty search result and an empty library.
                notifText.visibility = View.VISIBLE
                notifText.text = container!!.context.getString(R.string.my_books_search_empty)
                BookRecyclerView.visibility = View.GONE
            }

            // Runs in both branches, so the spinner and progress bar always end hidden and the
            // flag is set even when nothing was found.
            swipeToRefresh.isRefreshing = false
            loadOpsBar.visibility = View.GONE
            loaded_books_list = true
        }
    }

    private fun bookClicked(book: BookModel?) {
        val intent = Intent(container!!.context, BookActivity::class.java)
        // BookActivity receives the id under the key "book_id". A null book throws here.
        intent.putExtra("book_id", book!!.id)
        startActivity(intent)
    }

    /**
     * Only delegates to the base class; loading happens in onCreateView.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // The book id and list position come from the adapter and are read before the network
        // check.
        val bookId = adapter.getBookId()
        val position = adapter.getPosition()
        // Both actions need the remote API, so without a network only the toast is shown.
        if (!NetworkConn.isNetworkConnected(container!!.context)) {
            Toast.makeText(container!!.context, R.string.no_network, Toast.LENGTH_SHORT).show()
            return super.onContextItemSelected(item)
        }
        if (bookId != null && position != null) {
            when (item.itemId) {
                R.id.mark_book_as_listened -> {
                    requireView().findViewById<ProgressBar>(R.id.longOpsBar).visibility = View.VISIBLE
                    // The API call runs off the main thread. The local listened flag and the
                    // adapter change only after it returns, using the position captured when the
                    // menu was opened.
                    doAsync {
                        BooksApi(container!!.context).setBookAsListened(bookId)
                        uiThread {
                            ListenedBooksDBHelper(container!!.context).setListened(bookId)
                            adapter.setBookListened(bookId)
                            BookRecyclerView.adapter!!.notifyItemChanged(position)
                            // Uses view?. because the fragment's view may be gone by the time the
                            // background call finishes.
                            view?.findViewById<ProgressBar>(R.id.longOpsBar)?.visibility = View.GONE
                        }
                    }
                }
                R.id.unmark_book_as_listened -> {
                    requireView().findViewById<ProgressBar>(R.id.longOpsBar).visibility = View.VISIBLE
                    doAsync {
                        BooksApi(container!!.context).unsetBookAsListened(bookId)
                        uiThread {
                            ListenedBooksDBHelper(container!!.context).unsetListened(bookId)
                            adapter.unsetBookListened(bookId)
                            BookRecyclerView.adapter!!.notifyItemChanged(position)
                            view?.findViewById<ProgressBar>(R.id.longOpsBar)?.visibility = View.GONE
                        }
                    }
                }
            }
        }

        return super.onContextItemSelected(item)
    }

    private fun hideBlocks() {
        // Slides the search bar up by its own height plus 40 px. It also removes the top padding
        // so the list fills the freed space.
        search.animate().translationY(-search.height.toFloat() - 40).setInterpolator(AccelerateInterpolator(2f))
        BookRecyclerView.setPadding(0, 0, 0, 0)
    }

    private fun showBlocks() {
        search.animate().translationY(0f).setInterpolator(DecelerateInterpolator(2f))
        // Puts back top padding equal to the search bar's height so the first row is not hidden
        // beneath it.
        BookRecyclerView.setPadding(0, search.height, 0, 0)
    }

    override fun onDestroy() {
        // This matches registerForContextMenu in onCreateView, which did not run without a
        // container.
        if (this::BookRecyclerView.isInitialized) unregisterForContextMenu(BookRecyclerView)
        super.onDestroy()
    }

}
