/*
 * Lists bookmarked books with title, reader, bookmark count and an optional series line, plus a
 * trailing loader row. The constructor's array seeds BookmarksData, and addData appends later
 * pages to it. getItemCount adds one row unless total is set and already reached. getItemViewType
 * marks the row at the list's end as type 2 when total is set, and onCreateViewHolder inflates the
 * loader layout for it. Only positions inside the list are bound.
 */
package com.alvolia.andrapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvolia.andrapp.R
import com.alvolia.andrapp.objects.bookmarks.BookmarksBook

class BookmarksBookAdapter (
    private val context: Context,
    private val data: Array<BookmarksBook>,
    val clickListener: (BookmarksBook) -> Unit,
    private var total: Long? = null
) : RecyclerView.Adapter<BookmarksBookAdapter.BookmarksBookViewHolder>() {
    /**
     * For loader holders none of the lateinit views are assigned, so only the position check in
     * onBindViewHolder keeps them from being read.
     */
    inner class BookmarksBookViewHolder(itemView: View, private val loader: Boolean = false) : RecyclerView.ViewHolder(itemView) {
        lateinit var book_title: TextView
        lateinit var book_series_block: LinearLayout
        lateinit var book_series_name: TextView
        lateinit var book_series_num: TextView
        lateinit var reader_name: TextView
        lateinit var bookmarks_count: TextView

        init {
            if (!this.loader) {
                this.book_title = itemView.findViewById(R.id.book_title)
                this.book_series_block = itemView.findViewById(R.id.book_series_block)
                this.book_series_name = itemView.findViewById(R.id.book_series_name)
                this.book_series_num = itemView.findViewById(R.id.book_series_num)
                this.reader_name = itemView.findViewById(R.id.reader_name)
                this.bookmarks_count = itemView.findViewById(R.id.bookmarks_count)
            }
        }

        fun bind(bookmark_book: BookmarksBook, clickListener: (BookmarksBook) -> Unit) {
            itemView.setOnClickListener {
                clickListener(bookmark_book)
            }
        }
    }

    /**
     * Declared before the init block so addData can fill it during construction.
     */
    private val BookmarksData = arrayListOf<BookmarksBook>()
    init {
        this.addData(this.data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarksBookViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bookmark_book_card, parent, false)
        if (viewType == 2) {
            val loader = LayoutInflater.from(parent.context).inflate(R.layout.adapter_loader, parent, false)
            return BookmarksBookViewHolder(loader, true)
        }
        return BookmarksBookViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookmarksBookViewHolder, position: Int) {
        // Rows past the data are the loader row and have no text views.
        if (position < BookmarksData.size) {
            val book = BookmarksData[position]
            holder.bind(book, clickListener)
            holder.book_title.text = book.title
            holder.reader_name.text = book.reader_name
            holder.bookmarks_count.text = book.bkm_count.toString()
            // The series line needs a name longer than one character and a positive number, so a
            // name like "A" or a number of 0 hides the whole block.
            if (book.series_name.length > 1 && book.series_num > 0) {
                holder.book_series_name.text = book.series_name
                holder.book_series_num.text = book.series_num.toString()
                holder.book_series_block.visibility = View.VISIBLE
            } else {
                holder.book_series_block.visibility = View.GONE
            }
        }
    }

    // One extra row for the loader until the known total has been loaded
    override fun getItemCount(): Int {
        // The <= check also drops the loader when the list overshoots total. For example, with a
        // total of 40 the adapter shows 31 rows when 30 are loaded, 40 rows when 40 are loaded,
        // and 45 rows when 45 are loaded.
        return if (this.total != null && this.total!! <= this.BookmarksData.size) {
            this.BookmarksData.size
        } else {
            this.BookmarksData.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if(position == this.BookmarksData.size && this.total != null) 2 else 0
    }

    /**
     * Appends without notifying the adapter, so the caller has to notify RecyclerView of the new
     * rows.
     */
    fun addData(data: Array<BookmarksBook>) {
        for (book in data) {
            this.BookmarksData.add(book)
        }
    }
}
