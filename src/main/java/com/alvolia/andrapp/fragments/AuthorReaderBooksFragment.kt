/*
 * Shows a profile header and a paged list of books for one author or reader, taken from the
 * fragment arguments "type", "id", "name", "photo", "verified" and "is_landscape". onCreateView
 * fills the header, hidden in landscape, then initBooksList attaches the layout manager and
 * loadBooksList fetches page 1 off the main thread. A successful first fetch installs a
 * SimpleBooksAdapter and a scroll listener that fetches later pages with the same buildRequestMap
 * and appends them. The fields page, last_page, total_books, books and loading are shared by the
 * first load and the scroll paging. Tapping a book starts BookActivity.
 */
package com.alvolia.andrapp.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alvolia.andrapp.BookActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.adapters.SimpleBooksAdapter
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.Books
import com.alvolia.andrapp.utils.NetworkConn
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AuthorReaderBooksFragment: Fragment() {
    private var frg: View? = null
    var container: ViewGroup? = null
    private var loaded_books_list = false
    lateinit var BooksList: RecyclerView
    var books: Array<Book>? = null
    /**
     * Set to 5 before the first fetch, then to the server's total; the scroll guard stops paging
     * once the adapter's item count exceeds it.
     */
    var total_books: Long = 0
    /**
     * True while a page request is in flight, so scroll events arriving meanwhile return early
     * instead of starting a second request.
     */
    var loading = false
    lateinit var viewManager: LinearLayoutManager
    var page = 1
    /**
     * Only a default until the first successful response replaces it with the server's last_page.
     */
    var last_page: Int = 5
    private var per_page = 10
    private var type = ""
    private var obj_id: Long = 0
    private var is_landscape = false

    override fun onCreateView(inflater: LayoutInflater, mContainer: ViewGroup?, savedInstanceState: Bundle?): View? {
        frg = inflater.inflate(R.layout.author_reader_profile_books, null)

        retainInstance = false
        container = mContainer

        // Later code reads container with !!, so with no parent the bare layout is returned, with
        // no header, refresh listener or load.
        if (container == null) return frg

        // A pull to refresh recreates the whole hosting activity, which rebuilds this fragment and
        // reloads page 1.
        frg!!.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            (container!!.context as Activity).recreate()
        }

        BooksList = frg!!.findViewById(R.id.recyclerView)

        viewManager = LinearLayoutManager(container!!.context)

        // A missing "type" throws here; any value other than "author" or "reader" leaves the role
        // text unchanged and sends no filter in the request.
        type = arguments!!.getString("type")!!
        obj_id = arguments!!.getLong("id")
        is_landscape = arguments!!.getBoolean("is_landscape", false)

        val profileName = frg!!.findViewById<TextView>(R.id.profileName)
        val circleImg = frg!!.findViewById<CircleImageView>(R.id.profileImage)
        val noImage = frg!!.findViewById<TextView>(R.id.textWithoutPhoto)
        val verifyedPerson = frg!!.findViewById<ImageView>(R.id.verifyedPerson)
        val profileRole = frg!!.findViewById<TextView>(R.id.profileRole)

        if (is_landscape) {
            profileName.visibility = View.GONE
            frg!!.findViewById<LinearLayout>(R.id.photoBox).visibility = View.GONE
            verifyedPerson.visibility = View.GONE
            profileRole.visibility = View.GONE
            frg!!.findViewById<View>(R.id.line1).visibility = View.GONE
        }

        if (!is_landscape) {
            // Read only in portrait, and each must be present, since a missing string throws at
            // !!.
            val name = arguments!!.getString("name")!!
            val photo = arguments!!.getString("photo")!!
            val verifyedPersonFlag = arguments!!.getBoolean("verified")

            // Проверка фото, если фото нет
            if (arguments!!.getString("photo")!!.contains("noimage.png")) {
                circleImg.visibility = View.GONE
                noImage.text = buildPhotoLikeText(name)
                noImage.visibility = View.VISIBLE
            } else {
                noImage.visibility = View.GONE
                circleImg.visibility = View.VISIBLE
                // If Glide throws IllegalArgumentException, the same initials view used for a
                // missing photo is shown instead.
                try {
                    Glide.with(frg!!)
                        .load(photo)
                        .into(circleImg)
                } catch (e: IllegalArgumentException) {
                    circleImg.visibility = View.GONE
                    noImage.text = buildPhotoLikeText(name)
                    noImage.visibility = View.VISIBLE
                }
            }

            profileName.text = name

            // Проверка на верив
            if (verifyedPersonFlag)
                verifyedPerson.visibility = View.VISIBLE
            else
                verifyedPerson.visibility = View.GONE

            if (type == "author")
                profileRole.text = container!!.context.getString(R.string.author_profile_role)
            if (type == "reader")
                profileRole.text = container!!.context.getString(R.string.reader_profile_role)
        }

        initBooksList()

        return frg
    }

    /**
     * Initials from the first two words, e.g. "Anna Petrova" gives "AP". An empty word, from an
     * empty name or a leading or double space, adds no letter.
     */
    private fun buildPhotoLikeText(name: String): String {
        val name_arr = name.split(" ")
        // split always returns at least one element, so index 0 exists even for an empty name.
        var like_name = name_arr[0].take(1)
        if (name_arr.count() > 1) like_name += name_arr[1].take(1)
        return like_name
    }

    private fun initBooksList() {
        // The adapter is replaced and its size grows with each page, so the size is not declared
        // fixed.
        BooksList.setHasFixedSize(false)
        BooksList.layoutManager = viewManager
        loadBooksList()
    }

    private fun loadBooksList() {
        // The offline branch leaves this flag false and the list hidden; only a refresh, which
        // recreates the activity, tries again.
        if (!loaded_books_list) {
            page = 1
            total_books = 5
            loading = true

            if (!NetworkConn.isNetworkConnected(container!!.context)) {
                BooksList.visibility = View.GONE
                val mes = Toast.makeText(container!!.context, R.string.no_network, Toast.LENGTH_SHORT)
                mes.show()
            } else {
                BooksList.visibility = View.GONE
                // The network call runs on a background thread; views are touched only inside
                // uiThread.
                doAsync {
                    val books_data = BooksApi(container!!.context).getBooks(buildRequestMap())

                    uiThread {
                        // On a null result no adapter or scroll listener is set, so the list shows
                        // empty and paging never starts.
                        if (books_data != null) {
                            books = books_data.data
                            total_books = books_data.total
                            last_page = books_data.last_page

                            BooksList.adapter = SimpleBooksAdapter(container!!.context, books!!, ::bookClicked, total_books)
                            BooksList.addOnScrollListener(setRecycleScrollListener())
                        }
                        BooksList.visibility = View.VISIBLE
                    }
                }

                // These run as soon as the task is scheduled, not when it returns; paging cannot
                // begin before then, because the scroll listener is added only inside the
                // callback.
                loaded_books_list = true
                loading = false
            }
        }
    }

    /**
     * For page 2 of reader 7 this gives page=2, per_page=10, sort_by=publish_date, sort=DESC,
     * readers=7, which asks for the newest books first.
     */
    internal fun buildRequestMap(): MutableMap<String, String> {
        val req = mutableMapOf(
                "page" to this.page.toString(),
                "per_page" to per_page.toString(),
                "sort_by" to "publish_date",
                "sort" to "DESC"
                )
        if (type == "reader") req["readers"] = obj_id.toString()
        if (type == "author") req["authors"] = obj_id.toString()
        return req
    }

    internal fun bookClicked(book: Book) {
        // Only the book id travels to BookActivity, under the key "book_id".
        val intent = Intent(container!!.context, BookActivity::class.java)
        intent.putExtra("book_id", book.id)
        startActivity(intent)
    }

    internal fun setRecycleScrollListener(): RecyclerView.OnScrollListener
            = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount: Int = viewManager.childCount
            val totalItemCount: Int = viewManager.itemCount
            val firstVisibleItem: Int = viewManager.findFirstVisibleItemPosition()


            // A load starts only at the end of the list. With 10 items, first visible position 4
            // and 6 visible, 4 + 6 is not below 10, so it proceeds unless a request is pending,
            // the item count exceeds total_books, or page has reached last_page.
            if (loading || visibleItemCount + firstVisibleItem < totalItemCount
                    || totalItemCount > total_books || page >= last_page) return

            loading = true
            doAsync {
                // page is raised before buildRequestMap reads it, and the else branch lowers it
                // again if no data comes back.
                page++
                var books_data: Books? = null

                // When offline, books_data stays null and the callback takes the else branch.
                if (NetworkConn.isNetworkConnected(container!!.context)) {
                    books_data = BooksApi(container!!.context).getBooks(buildRequestMap())
                }

                uiThread {
                    if (books_data != null) {
                        // The new page is appended to the held array, and a fresh adapter gets the
                        // whole combined list.
                        books = books!! + books_data!!.data
                        total_books = books_data!!.total
                        last_page = books_data!!.last_page

                        val adapter = SimpleBooksAdapter(container!!.context, books!!, ::bookClicked, total_books)
                        // Passing false lets RecyclerView keep its existing item views rather than
                        // recycling them all when the new adapter goes in.
                        BooksList.swapAdapter(adapter, false)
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
