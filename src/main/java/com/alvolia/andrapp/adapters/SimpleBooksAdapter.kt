/*
 * Shows books in a RecyclerView as title cards, with a loading row added after the last book
 * whenever total is given and differs from the number of books. The books array is used directly
 * and is not changed after construction. getItemViewType marks position size as the loader type,
 * onCreateViewHolder inflates the loader layout for it, and onBindViewHolder fills only the rows
 * below that position. Each book row shows its title, an 18+ mark, a listened mark read from
 * ListenedBooksDBHelper, and a series name and number. Tapping a row passes the book to
 * clickListener.
 */
package com.alvolia.andrapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvolia.andrapp.R
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.objects.books.Book

class SimpleBooksAdapter(
    private val context: Context,
    private val BooksData: Array<Book>,
    val clickListener: (Book) -> Unit,
    private val total: Long? = null
) :
    RecyclerView.Adapter<SimpleBooksAdapter.BookViewHolder>() {

    /**
     * The loader row's layout lacks these views, so the lateinit fields stay unset for it and only
     * book rows may read them.
     */
    inner class BookViewHolder(itemView: View, private val loader: Boolean = false) :
        RecyclerView.ViewHolder(itemView) {
        lateinit var bookTitle: TextView
        lateinit var book_series_name: TextView
        lateinit var book_series_num: TextView
        lateinit var plus18Indicator: TextView
        lateinit var listenedIndicator: TextView

        init {
            if (!loader) {
                bookTitle = itemView.findViewById(R.id.bookTitle)
                book_series_name = itemView.findViewById(R.id.book_series_name)
                book_series_num = itemView.findViewById(R.id.book_series_num)
                plus18Indicator = itemView.findViewById(R.id.plus18Indicator)
                listenedIndicator = itemView.findViewById(R.id.listenedIndicator)
            }
        }

        fun bind(book: Book, clickListener: (Book) -> Unit) {
            itemView.setOnClickListener { clickListener(book) }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.simple_books_card, parent, false)
        if (viewType == 2) {
            val viewLoade =
                LayoutInflater.from(parent.context).inflate(R.layout.adapter_loader, parent, false)
            return BookViewHolder(viewLoade, true)
        }
        return BookViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        // Skips the footer at position size, whose holder has no views to fill.
        if (position < BooksData.size) {
            val book = BooksData[position]

            holder.bind(book, clickListener)

            // The listened state is looked up again on every bind, so a rebound row picks up
            // changes stored since it was last shown.
            if (ListenedBooksDBHelper(context).checkListened(book.id)) {
                holder.listenedIndicator.visibility = View.VISIBLE
            } else {
                holder.listenedIndicator.visibility = View.GONE
            }

            if (book.plus_18) {
                holder.plus18Indicator.visibility = View.VISIBLE
            } else {
                holder.plus18Indicator.visibility = View.GONE
            }

            // A series is shown only when its name has at least two characters and its number is
            // above zero. Otherwise both series views are hidden.
            if (book.series_name.length > 1 && book.series_num > 0) {
                holder.book_series_name.text = book.series_name
                holder.book_series_name.visibility = View.VISIBLE
                // Show whole series numbers without the fractional part
                if (book.series_num.toString().split(".")[1].toInt() == 0) {
                    // For 3.0 the part after the dot is 0, so the text becomes 3, while 2.5 goes
                    // to the else branch and keeps its decimals.
                    holder.book_series_num.text = book.series_num.toInt().toString()
                } else {
                    holder.book_series_num.text = book.series_num.toString()
                }
                holder.book_series_num.visibility = View.VISIBLE
            } else {
                holder.book_series_num.visibility = View.GONE
                holder.book_series_name.visibility = View.GONE
            }

            holder.bookTitle.text = book.title
        }
    }

    // View type 2 is the loading footer shown after the last loaded item
    override fun getItemViewType(position: Int): Int {
        if (position == BooksData.size && total != null) return 2
        return 0
    }

    override fun getItemCount(): Int {
        // The footer row is dropped when there is no total or it equals the book count. For
        // example, total 30 with 30 books gives 30 rows, and no total gives size.
        if (total == null || total == BooksData.size.toLong()) {
            return BooksData.size
        }
        return BooksData.size + 1

    }
}
