/*
 * Searches books by a query and lets the user act on the results through a long-press context
 * menu. Queries come from a search intent, via onCreate or onNewIntent and then handleIntent, or
 * from the SearchView's submit button. Both paths end in updateList, which fetches results on a
 * background thread and installs a fresh BooksAdapter on the UI thread. onContextItemSelected
 * reads the chosen book id and row position from the adapter of the latest search. It then syncs
 * listened marks or "my books" additions to the server before updating local storage and the list.
 */
package com.alvolia.andrapp

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.adapters.BooksAdapter
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implementing OnQueryTextListener lets the SearchView set up in onCreate report submits straight
 * to this activity.
 */
class SearchActivity : AppCompatActivity(), SearchView.OnQueryTextListener {

    lateinit var loading: ProgressBar
    lateinit var booksList: RecyclerView

    private lateinit var placeholder: TextView
    lateinit var emptyResults: TextView

    /**
     * A new adapter is assigned after each successful search, and the context menu reads its
     * selection from this one.
     */
    lateinit var adapter: BooksAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this

        SystemAlvoliaOpts.setCrashalyticsUser(context)

        setContentView(R.layout.activity_search)

        loading = findViewById(R.id.longOpsBar)
        booksList = findViewById(R.id.MainBooksRecycle)
        // Long-pressing a row opens the context menu handled in onContextItemSelected, and
        // onDestroy undoes this registration.
        registerForContextMenu(booksList)
        placeholder = findViewById(R.id.searchPlaceholder)
        emptyResults = findViewById(R.id.searchNoResults)

        val linearLayoutManager = LinearLayoutManager(context)

        booksList.setHasFixedSize(false)
        booksList.setLayoutManager(linearLayoutManager)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)


        val search = findViewById<SearchView>(R.id.search_f)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // This links the field to the searchable configuration looked up for this activity's
        // component name.
        search.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        search.setIconifiedByDefault(false)
        search.isSubmitButtonEnabled = true
        // These calls keep the field expanded and ready for typing as soon as the screen opens,
        // instead of collapsing it to an icon.
        search.setIconified(false)
        search.setOnQueryTextListener(this)
        search.onActionViewExpanded()
        val img = search.findViewById<ImageView>(R.id.search_mag_icon)
        img.visibility = View.GONE

        // Handling the launching intent here means a search started from elsewhere runs at once.
        handleIntent(intent)
    }

    /**
     * If the running activity receives a new search intent, it arrives here instead of going
     * through onCreate again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }

    fun bookClicked(book: Book) {
        val bookIntent = Intent(this, BookActivity::class.java)
        bookIntent.putExtra("book_id", book.id)
        startActivity(bookIntent)
    }

    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            // The extra may be null, and updateList treats null as length 0, which shows the
            // placeholder.
            val query = intent.getStringExtra(SearchManager.QUERY)
            updateList(query)
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        updateList(query)
        return true
    }
    override fun onQueryTextChange(newText: String?): Boolean {
        // Text changes are consumed without searching, so a search runs only on submit or on a
        // search intent.
        return true
    }

    private fun updateList(query: String?) {
        // For "ab" the length is 2, so neither branch below runs and the screen stays as it was. A
        // null or "" query gives 0 and resets to the placeholder.
        val queryLen = query?.length ?: 0

        // Searching starts from three characters
        if (query != null && queryLen >= 3) {

            booksList.removeAllViews()

            // When the network status reads "unknown", nothing is fetched and the views keep their
            // current state.
            if (NetworkConn.netStatus(this) != "unknown") {

                booksList.visibility = View.GONE
                placeholder.visibility = View.GONE
                emptyResults.visibility = View.GONE

                loading.visibility = View.VISIBLE
                // The network call runs off the main thread, and views are touched only inside the
                // uiThread block.
                doAsync {
                    val books = BooksApi(this@SearchActivity).searchBooks(query)

                    uiThread {
                        if (books != null) {
                            // For example, 12 results show the localized label followed by ": 12".
                            val toast = Toast.makeText(this@SearchActivity, getString(R.string.search_find_count_snack) + ": " + books.size, Toast.LENGTH_LONG)
                            toast.show()

                            loading.visibility = View.GONE
                            booksList.visibility = View.VISIBLE

                            // The click lambda sends a tapped book to bookClicked, which opens
                            // BookActivity with the book's id.
                            adapter = BooksAdapter(this@SearchActivity, books, {book -> bookClicked(book)}, books.size.toLong())

                            // The animation wrapper is what booksList.adapter holds, so later
                            // notifyItemChanged calls go through it.
                            val alphaInAnimationAdapter = AlphaInAnimationAdapter(adapter)

                            booksList.adapter = alphaInAnimationAdapter

                        } else {
                            // A null result shows the no-results text, and the list stays hidden.
                            loading.visibility = View.GONE
                            emptyResults.visibility = View.VISIBLE
                        }
                    }
                }

            }
        }

        if (queryLen == 0) {
            booksList.visibility = View.GONE
            placeholder.visibility = View.VISIBLE
            emptyResults.visibility = View.GONE
            loading.visibility = View.GONE
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {

        // These are the id and position of the row whose menu was opened, as recorded by the
        // adapter.
        val bookId = adapter.getBookId()
        val position = adapter.getPosition()
        val context = this

        // When offline, a toast is shown and none of the menu actions run.
        if (!NetworkConn.isNetworkConnected(context)) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show()
            return super.onContextItemSelected(item)
        }

        if (bookId != null && position != null) {
            when (item.itemId) {
                R.id.mark_book_as_listened -> {
                    val bar = findViewById<ProgressBar>(R.id.longOpsBar)
                    bar.visibility = View.VISIBLE

                    doAsync {
                        // The server is updated first. Only after the call returns are the local
                        // database, the adapter's data and the row redrawn on the UI thread.
                        BooksApi(this@SearchActivity).setBookAsListened(bookId)
                        uiThread {
                            ListenedBooksDBHelper(this@SearchActivity).setListened(bookId)
                            adapter.setBookListened(bookId)
                            // Redrawing only the stored position refreshes that row's listened
                            // state without rebinding the whole list.
                            booksList.adapter!!.notifyItemChanged(position)

                            val bar = findViewById<ProgressBar>(R.id.longOpsBar)
                            bar.visibility = View.GONE
                        }
                    }
                }
                R.id.unmark_book_as_listened -> {
                    val bar = findViewById<ProgressBar>(R.id.longOpsBar)
                    bar.visibility = View.VISIBLE

                    doAsync {
                        BooksApi(this@SearchActivity).unsetBookAsListened(bookId)
                        uiThread {
                            ListenedBooksDBHelper(this@SearchActivity).unsetListened(bookId)
                            adapter.unsetBookListened(bookId)
                            booksList.adapter!!.notifyItemChanged(position)

                            val bar = findViewById<ProgressBar>(R.id.longOpsBar)
                            bar.visibility = View.GONE
                        }
                    }
                }
                R.id.add_book_in_my_books -> {
                    val count = BooksBDHelper(this@SearchActivity).count()

                    // Without a subscription, as reported by BillingOps.check, adding is refused
                    // once three or more books are stored locally. For example, a count of 2
                    // proceeds, but a count of 3 opens the subscription dialog.
                    if (!BillingOps(this@SearchActivity).check() && count >= 3) {
                        MaterialDialog(context).message(R.string.newbooks_only_for_subs)
                                .positiveButton(R.string.profile_subscriptions) {startActivity(Intent(this@SearchActivity, SubsListActivity::class.java))}
                                .negativeButton(R.string.no)
                                .show()

                    } else {
                        val bar = findViewById<ProgressBar>(R.id.longOpsBar)
                        bar.visibility = View.VISIBLE

                        doAsync {
                            // The server call and the local sync run one after the other on the
                            // same background thread, so the toast appears only after both finish.
                            UserApi(this@SearchActivity).addBookToMustListen(bookId)

                            UserSyncProcessing(this@SearchActivity).addToMyBooks(bookId)

                            uiThread {
                                Toast.makeText(this@SearchActivity, R.string.added_in_my_books, Toast.LENGTH_SHORT).show()

                                val bar = findViewById<ProgressBar>(R.id.longOpsBar)
                                bar.visibility = View.GONE
                            }
                        }
                    }

                }
            }
        }

        return super.onContextItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registerForContextMenu call made in onCreate.
        unregisterForContextMenu(booksList)
    }
}
