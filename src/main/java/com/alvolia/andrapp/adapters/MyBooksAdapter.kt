package com.alvolia.andrapp.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.adprogressbarlib.AdCircleProgress
import com.alvolia.andrapp.R
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.utils.SecondsToTime
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Main adapter for book list.
 * Checks actions like downloaded book, book mark as listened.
 *
 * @param context - context used for database helpers and the context menu
 * @param data - book list to load
 * @param clickListener - click listener to book
 * @param dwnl_sPref - downloading preferences, to find what books are downloaded and/or currently in downloading queue
 */
class MyBooksAdapter(
    private val context: Context,
    private val data: Array<BookModel?>,
    val clickListener: (BookModel) -> Unit,
    private val dwnl_sPref: MutableMap<String, *>
) : RecyclerView.Adapter<MyBooksAdapter.MyBookViewHolder>() {

    /*
     * Variables that are used to check the context menu calls
     */
    private var mPosition: Int? = null
    /**
     * Holds only the non-null books from the constructor array, so adapter positions index this
     * list and may differ from positions in that array.
     */
    private val BooksData: ArrayList<BookModel> = ArrayList()
    private var mBookID: Long? = null
    private var listenedBooks: ArrayList<Long> = ArrayList()


    init {
        // Null entries are dropped here; an array of only nulls yields zero items.
        addData(data)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyBooksAdapter.MyBookViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(R.layout.book_card_view, parent, false)

        return MyBookViewHolder(item, parent.context)

    }


    override fun onBindViewHolder(holder: MyBooksAdapter.MyBookViewHolder, position: Int) {
        val currentBook = BooksData[position]
        holder.bind(currentBook, clickListener)

        if (currentBook != null) {

            /**
             * These keys is being used to check user's selection on book, when context menu is called
             */
            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // The id and position must be stored before showContextMenu, because
                    // onCreateContextMenu reads mPosition while building the menu.
                    setBookId(currentBook.id)
                    setPosition(position)
                    holder.itemView.showContextMenu()
                    return true
                }
            })

            /** This block shows how much of the current book the user has listened to. If the listened time is 5 seconds or less - it won't show the listen bar */
            val savedPosition = UserSavedPositionDBHelper(context).read(currentBook.id)

            // Progress of 5 seconds or less counts as not started, so the ring is hidden.
            if (savedPosition != null && savedPosition.listen_tracks_time > 5) {
                // Percentage of the book listened, e.g. 1800 of 3600 gives 50.0.
                val progressVal =
                    savedPosition.listen_tracks_time.toFloat() / currentBook.duration * 100f
                holder.listenFullProgress.max = 100
                // A value of 100 or more is passed through unrounded.
                if (progressVal >= 100f) {
                    holder.listenFullProgress.progress = progressVal
                }
                if (progressVal < 100f) {
                    // Below 100 the value is rounded up to one decimal, e.g. 33.333 becomes 33.4.
                    // Going through toString keeps BigDecimal from carrying the float's binary
                    // tail.
                    holder.listenFullProgress.progress =
                        BigDecimal(progressVal.toString()).setScale(1, RoundingMode.UP).toFloat()
                }
                holder.listenFullProgress.visibility = View.VISIBLE
            } else {
                holder.listenFullProgress.visibility = View.GONE
            }


            /* Book attributes loading are below */

            /** Checking the downloading preferences for the current state of the book.
             * If audiobook is downloaded by user, the downloaded label is showing.
             * If audiobook is in downloading queue, or downloadable and not yet in the preferences, the queue indicator is showing.
             * Otherwise nothing is showing. */
            if (dwnl_sPref.containsKey(currentBook.id.toString()) && dwnl_sPref.get(currentBook.id.toString()) == true) {
                holder.downlIndicator.visibility = View.VISIBLE
                holder.downloadingQueueIndicator.visibility = View.GONE
            } else if (dwnl_sPref.containsKey(currentBook.id.toString()) && dwnl_sPref.get(currentBook.id.toString()) == false && currentBook.download_enable == 1) {
                holder.downlIndicator.visibility = View.GONE
                holder.downloadingQueueIndicator.visibility = View.VISIBLE
            } else if (!dwnl_sPref.containsKey(currentBook.id.toString()) && currentBook.download_enable == 1) {
                holder.downlIndicator.visibility = View.GONE
                holder.downloadingQueueIndicator.visibility = View.VISIBLE
            } else {
                holder.downlIndicator.visibility = View.GONE
                holder.downloadingQueueIndicator.visibility = View.GONE
            }
            if (currentBook.plus_18 == 1) {
                holder.plus18Indicator.visibility = View.VISIBLE
            } else {
                holder.plus18Indicator.visibility = View.GONE
            }

            if (checkListenedBook(currentBook.id)) {
                holder.listened.visibility = View.VISIBLE
            } else {
                holder.listened.visibility = View.GONE
            }

            // A series is shown only for a name longer than one character and a positive number.
            // Otherwise both series views are hidden.
            if (currentBook.series_name.length > 1 && currentBook.series_num > 0) {
                holder.bookSeriesName.text = currentBook.series_name
                holder.bookSeriesName.visibility = View.VISIBLE

                // The digits after the dot decide the format: 23.0 has "0" and shows as 23, while
                // 2.5 stays "2.5".
                if (currentBook.series_num.toString().split(".")[1].toInt() == 0) { /** If number fraction part is zero, leads to Integer (23.0 => 23) */
                    holder.bookSeriesNum.text = currentBook.series_num.toInt().toString()
                } else {
                    holder.bookSeriesNum.text = currentBook.series_num.toString()
                }
                holder.bookSeriesNum.visibility = View.VISIBLE
            } else {
                holder.bookSeriesNum.visibility = View.GONE
                holder.bookSeriesName.visibility = View.GONE
            }

            val rating = holder.bookRating
            // A zero or negative rating shows an empty bar, and the bar is shown either way.
            if (currentBook.rating > 0) {
                rating.rating = currentBook.rating.toFloat()
            } else rating.rating = 0f
            rating.visibility = View.VISIBLE



            /* Books cover loader and check below */
            try {
                // If setting up the cover load throws IllegalArgumentException, the cover is left
                // as is and the text fields below are still filled.
                val builder: RequestBuilder<Drawable> = Glide.with(holder.itemView).load(currentBook.cover)
                RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                builder.into(holder.bookCover)
            } catch (e: IllegalArgumentException) {

            }

            /* Checking another attributes, and insert them in holder.view  */
            holder.bookTitle.text = currentBook.title
            holder.bookDuration.text = SecondsToTime.secsToTime(currentBook.duration)
            holder.bookAuthor.text = currentBook.author_name
            holder.bookReader.text = currentBook.reader_name
        }
    }


    override fun onViewRecycled(holder: MyBookViewHolder) {
        // Drops the long-press closure, which captured the previous book and position, until the
        // holder is bound again.
        holder.itemView.setOnLongClickListener(null)

        super.onViewRecycled(holder)
    }


    override fun getItemCount(): Int {
        return BooksData.size
    }


    /**
     * Only appends, in array order. Existing entries are kept and no change is notified here.
     */
    fun addData(data: Array<BookModel?>) {
        for (book in data) {
            if (book != null) {
                BooksData.add(book)
            }
        }
    }

    /**
     * View Holder for a single book card
     * @param itemView the inflated book card view
     */
    inner class MyBookViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView),
        View.OnCreateContextMenuListener {
        lateinit var bookCover: ImageView
        lateinit var bookTitle: TextView
        lateinit var bookDuration: TextView
        lateinit var bookAuthor: TextView
        lateinit var bookReader: TextView
        lateinit var downlIndicator: TextView
        lateinit var downloadingQueueIndicator: TextView
        lateinit var plus18Indicator: TextView
        lateinit var listened: TextView
        val cont = context
        lateinit var bookSeriesName: TextView
        lateinit var bookSeriesNum: TextView
        lateinit var bookRating: RatingBar
        lateinit var listenFullProgress: AdCircleProgress

        init {
            itemView.apply {
                bookCover = itemView.findViewById(R.id.book_cover)
                bookTitle = itemView.findViewById(R.id.book_title)
                bookDuration = itemView.findViewById(R.id.time_data)
                bookAuthor = itemView.findViewById(R.id.author_data)
                bookReader = itemView.findViewById(R.id.reader_data)
                downlIndicator = itemView.findViewById(R.id.downloadedIndicator)
                downloadingQueueIndicator = itemView.findViewById(R.id.downloadingIndicator)
                plus18Indicator = itemView.findViewById(R.id.plus18Indicator)
                listened = itemView.findViewById(R.id.listenedIndicator)
                bookSeriesName = itemView.findViewById(R.id.book_series_name)
                bookSeriesNum = itemView.findViewById(R.id.book_series_num)
                bookRating = itemView.findViewById(R.id.book_rating)
                listenFullProgress = itemView.findViewById(R.id.book_listen_progress)
            }
            // Registers this holder so that showContextMenu from the long press reaches
            // onCreateContextMenu below.
            itemView.setOnCreateContextMenuListener(this)
        }


        /**
         * This method creates context menu while user call this by long pressing
         *
         */
        override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
            val infl = MenuInflater(context)
            infl.inflate(R.menu.books_list_context, menu)
            // mPosition stays null until the first long press. In that case both mark and unmark
            // items keep their inflated visibility.
            if (mPosition != null) {
                val current = BooksData[mPosition!!]
                // Exactly one of the mark and unmark items is made visible, depending on the
                // book's listened state.
                if (checkListenedBook(current.id)) {
                    menu.findItem(R.id.unmark_book_as_listened).isVisible = true
                    menu.findItem(R.id.mark_book_as_listened).isVisible = false
                } else {
                    menu.findItem(R.id.unmark_book_as_listened).isVisible = false
                    menu.findItem(R.id.mark_book_as_listened).isVisible = true
                }
            }
        }


        //Normal click for book card view
        fun bind(book: BookModel, clickListener: (BookModel) -> Unit) {
            // Calls the adapter's clickListener, not the parameter, with the book bound to this
            // holder.
            itemView.setOnClickListener { this@MyBooksAdapter.clickListener(book) }
        }
    }


    private fun setBookId(book_id: Long) {
        mBookID = book_id
    }


    /**
     * The id from the last long press, or null if no card has been long-pressed yet.
     */
    fun getBookId(): Long? {
        return mBookID
    }


    /**
     * The bind-time position from the last long press, or null before any long press.
     */
    fun getPosition(): Int? {
        return mPosition
    }

    /**
     * This method is used to add listened book to auxiliary array, thus we can apply changes to listened without RecycleView reloading
     */
    fun setBookListened(book_id: Long) {
        // Does not check for duplicates, so the same id can be added more than once.
        listenedBooks.add(book_id)
    }

    /**
     * This method is used to remove listened book from auxiliary array, thus we can apply changes to listened without RecycleView reloading
     */
    fun unsetBookListened(book_id: Long) {
        // Removes a single occurrence of the id. checkListenedBook still consults the database,
        // which can add the id back.
        listenedBooks.remove(book_id)
    }


    private fun setPosition(pos: Int) {
        mPosition = pos
    }

    /**
     * This method is used to check is book is listened by user
     * @param book_id - just id of book to check
     */
    private fun checkListenedBook(book_id: Long): Boolean {
        // Listened ids are cached after the first positive database check. A negative result is
        // not cached, so unlistened books query the database on every bind.
        if (listenedBooks.contains(book_id)) {
            return true
        } else {
            val helper = ListenedBooksDBHelper(context)
            if (helper.checkListened(book_id)) {
                if (!listenedBooks.contains(book_id)) {
                    listenedBooks.add(book_id)
                }
                return true
            }
            return false
        }
    }
}
