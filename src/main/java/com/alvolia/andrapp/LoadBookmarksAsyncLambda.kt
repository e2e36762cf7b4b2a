/*
 * Loads a book and its bookmarks in the background, then builds the bookmarks screen on the UI
 * thread. Both API results are stored on the activity. If either is null, an error message is
 * shown, and an empty bookmark list shows a no-bookmarks message instead. Otherwise the code fills
 * the book header, makes it open BookActivity when clicked, installs a BookmarksAdapter wrapped in
 * two animation adapters, reveals the list and records a flag in shared preferences.
 */
package com.alvolia.andrapp

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alvolia.andrapp.adapters.BookmarksAdapter
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.api.UserApi
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class LoadBookmarksAsyncLambda(val activity: BookmarksBookActivity) : Lambda<Unit>(1), Function1<AnkoAsyncContext<BookmarksBookActivity>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<BookmarksBookActivity>) {
        // book_id must be set before the task starts. Both requests run on the background thread,
        // and their results are read later inside uiThread.
        activity.book = BooksApi(activity).getBook(activity.book_id!!)

        // The query limits bookmarks to this book, sending book_id as text under for_book.
        activity.bookmarks = UserApi(activity).getBookmarks(mapOf("for_book" to activity.book_id.toString()))

        receiver.uiThread {
            // Refresh and progress indicators are cleared first, so each early return below leaves
            // them off.
            activity.swipeToRefresh.isRefreshing = false
            activity.longOpsBar.visibility = View.GONE
            if (activity.bookmarks == null || activity.book == null) {
                activity.setCustomMessage(activity.getString(R.string.wrong_try_later))
                return@uiThread
            }

            if (activity.bookmarks!!.data.isEmpty()) {
                activity.setCustomMessage(activity.getString(R.string.bookmark_no_message))
                activity.longOpsBar.visibility = View.GONE
                return@uiThread
            }

            //fill current book info
            val bookBlock = activity.bookInfoBlock
            bookBlock.findViewById<TextView>(R.id.book_title).text = activity.book!!.title
            bookBlock.findViewById<TextView>(R.id.reader_name).text = activity.book!!.reader_name

            // The series row shows only when series_name has more than one character and
            // series_num is positive, so a named series with number 0 stays hidden.
            if (activity.book!!.series_name.length > 1) {
                if (activity.book!!.series_num > 0) {
                    bookBlock.findViewById<LinearLayout>(R.id.book_series_block).visibility = View.VISIBLE
                    bookBlock.findViewById<TextView>(R.id.book_series_name).text = activity.book!!.series_name
                    bookBlock.findViewById<TextView>(R.id.book_series_num).text = "" + activity.book!!.series_num
                } else {
                    bookBlock.findViewById<LinearLayout>(R.id.book_series_block).visibility = View.GONE
                }
            } else {
                bookBlock.findViewById<LinearLayout>(R.id.book_series_block).visibility = View.GONE
            }

            bookBlock.setOnClickListener {
                val intent = Intent(activity, BookActivity::class.java)
                intent.putExtra("book_id", activity.book!!.id)
                activity.startActivity(intent)
            }

            // Clicks route back to activity.bkmClicked, and the server's total count is passed
            // along with the loaded list.
            activity.adapter = BookmarksAdapter(activity, activity.bookmarks!!.data, { activity.bkmClicked(it) }, activity.bookmarks!!.total, big_card = true)

            // The unwrapped adapter stays in activity.adapter, and the delete flow edits it
            // directly before notifying the wrapped one.
            activity.recyclerView.adapter = AlphaInAnimationAdapter(activity.adapter).let { SlideInBottomAnimationAdapter(it) }

            activity.recyclerView.visibility = View.VISIBLE //show main recycler
            activity.bookInfoBlock.visibility = View.VISIBLE
            activity.noNetworkMessage.visibility = View.GONE
            activity.swipeToRefresh.isRefreshing = false
            activity.longOpsBar.visibility = View.GONE

            // Sets from_bookmarks_list_to_book_bookmarks in the AppStates preferences. apply
            // writes it asynchronously.
            activity.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putBoolean("from_bookmarks_list_to_book_bookmarks", true).apply()
        }
    }
}
