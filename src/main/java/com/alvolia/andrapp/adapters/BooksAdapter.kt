/*
 * Shows a list of book cards in a RecyclerView and, while more books remain to be loaded, a loader
 * row after the last one. Books come in through the constructor and later addData calls, and are
 * kept in BooksData. A long press stores the book's id and position and then opens a context menu.
 * That menu reads the stored position to decide which items to show, and callers can read both
 * values back through getBookId and getPosition. Listened state comes from an in-memory id list
 * backed by ListenedBooksDBHelper, and the billing state is read once at construction to decide
 * whether to show the subscription badge.
 */
package com.alvolia.andrapp.adapters

import android.content.Context
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvolia.andrapp.R
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.SecondsToTime
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class BooksAdapter(

    private val context: Context,
    private val data: Array<Book>,
    val clickListener: (Book) -> Unit,
    private val total: Long? = null

) : RecyclerView.Adapter<BooksAdapter.BookViewHolder>() {

    /**
     * Set on each long press just before the context menu opens, so it always refers to the book
     * that was last pressed.
     */
    private var mBookID: Long? = null
    private var mPosition: Int? = null
    /**
     * Cache of book ids known to be listened. It is filled by setBookListened and by database hits
     * in checkListenedBook.
     */
    private val listenedBooks = ArrayList<Long>()
    /**
     * Evaluated only once, when the adapter is created, so a later billing change shows up only in
     * a new adapter.
     */
    private var is_billing = BillingOps(context!!).check()
    private var subsName = BillingOps(context!!).getSubscribeId()
    /**
     * The rows actually displayed. The constructor's data only seeds this list, and addData
     * appends to it.
     */
    private val BooksData = ArrayList<Book>()

    init {

        addData(data)

    }

    /**
     * Example: with 20 books loaded and total 50, position 20 is the loader row and gets type 2.
     */
    override fun getItemViewType(position: Int): Int {

        // Loader row after the last book
        if (position == BooksData.size && total != null){

            return 2

        }

        return 0

    }

    /**
     * The book card is inflated before the type check, so a loader row inflates both layouts and
     * keeps only the loader.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {

        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.book_card_view, parent, false)

        when (viewType){

            2 -> {

                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.adapter_loader, parent, false)
                return BookViewHolder(itemView, true)

            }

        }

        return BookViewHolder(itemView)

    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {

        // The loader row has no book behind it and has nothing to bind.
        if (position >= BooksData.size) { return }

        val book = BooksData[position]
        holder.bind(book, clickListener)
        holder.itemView.setOnLongClickListener(object: View.OnLongClickListener{
            override fun onLongClick(view: View?): Boolean {

                setBookId(book.id)
                // Captures the position at bind time. It is used later in onCreateContextMenu to
                // look the book up in BooksData.
                setPosition(position)
                holder.itemView.showContextMenu()

                return true

            }

        })

        when(checkListenedBook(book.id)){

            true -> { holder.listened.setVisibility(View.VISIBLE) }
            false -> { holder.listened.setVisibility(View.GONE) }

        }

        try {

            // An IllegalArgumentException from Glide is caught so the rest of the card is still
            // filled in.
            Glide.with(holder.itemView)
                .load(book.cover)
                .apply { RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC) }
                .into(holder.bookCover)

        }catch(e: IllegalArgumentException) {}

        holder.bookTitle.setText(book.title)
        holder.bookDuration.setText(SecondsToTime.secsToTime(book.duration))
        holder.bookAuthor.setText(book.author_name)
        holder.bookReader.setText(book.reader_name)

        // The series is shown only when its name is longer than one character and its number is
        // positive.
        if (book.series_name.length > 1 && book.series_num > 0){

            holder.bookSeriesName.setText(book.series_name)
            holder.bookSeriesName.setVisibility(View.VISIBLE)

            // Drops a zero fraction from the number: 3.0 gives "3.0", the part after the dot is 0,
            // so "3" is shown; 2.5 is shown as "2.5".
            if (book.series_num.toString().split(".")[1].toInt() == 0){

                holder.bookSeriesNum.setText(book.series_num.toInt().toString())

            }else{

                holder.bookSeriesNum.setText(book.series_num.toString())

            }

            holder.bookSeriesNum.setVisibility((View.VISIBLE))

        }else{

            holder.bookSeriesNum.setVisibility(View.GONE)
            holder.bookSeriesName.setVisibility(View.GONE)

        }

        if (book.rating > 0){

            holder.bookRating.rating = book.rating.toFloat()

        }else{

            holder.bookRating.rating = 0f

        }

        holder.bookRating.setVisibility(View.VISIBLE)

        // The badge is hidden first for books that are not subscriber-only. The two checks below
        // show it for subscriber-only books when there is no billing or the subscription is lite.
        if (book.for_subscribers != true){

            holder.subsIndicator.setVisibility(View.GONE)

        }

        if (book.plus_18){

            holder.plus18Indicator.setVisibility(View.VISIBLE)

        }else{

           holder.plus18Indicator.setVisibility(View.GONE)

        }

        if (!is_billing && book.for_subscribers == true){

            holder.subsIndicator.setVisibility(View.VISIBLE)

        }

        // Creates a new BillingOps on every bind that reaches this check.
        if (is_billing && book.for_subscribers == true
            && BillingOps(context!!).isLiteSubs()){

            holder.subsIndicator.setVisibility(View.VISIBLE)

        }

    }

    override fun onViewRecycled(holder: BookViewHolder) {

        // Drops the long-click closure, which holds the old book and position, before the holder
        // is reused.
        holder.itemView.setOnLongClickListener(null)
        super.onViewRecycled(holder)

    }

    /**
     * Example: with total 50 and 50 books loaded there are 50 rows; with 20 loaded there are 21,
     * the last being the loader.
     */
    override fun getItemCount(): Int {

        if (total != null && total == BooksData.size.toLong()){

            return BooksData.size

        }

        return BooksData.size + 1

    }

    /**
     * Only appends to BooksData and does not notify the RecyclerView, so the caller has to trigger
     * a refresh.
     */
    fun addData(data: Array<Book>){

        if (data.size > 0){

            for (book: Book in data){

                BooksData.add(book)

            }

        }

    }

    fun setBookListened(book_id: Long){

        listenedBooks.add(book_id)

    }

    fun unsetBookListened(book_id: Long){

        // Removes the id only from memory. If the database still marks the book as listened,
        // checkListenedBook will report it as listened again.
        listenedBooks.remove(book_id)

    }

    private fun setBookId(book_id: Long){

        mBookID = book_id

    }

    fun getBookId(): Long? {

        return mBookID

    }

    fun getPosition(): Int? {

        return mPosition

    }

    private fun setPosition(pos: Int){

        mPosition = pos

    }

    /**
     * Checks the in-memory list first and then the database. Database hits are cached, but misses
     * are not, so an unlistened book is queried again on every bind.
     */
    private fun checkListenedBook(book_id: Long): Boolean {

        if (listenedBooks.contains(book_id)){

            return true

        }else if (ListenedBooksDBHelper(context!!).checkListened(book_id)){

            if (!listenedBooks.contains(book_id)){

                listenedBooks.add(book_id)

            }

            return true

        }

        return false

    }

    /**
     * When loader is true, no child views are looked up and the lateinit fields stay unset, which
     * is why onBindViewHolder returns early for that row.
     */
    inner class BookViewHolder(itemView: View,
                               private val loader: Boolean = false

    ) : RecyclerView.ViewHolder(itemView), View.OnCreateContextMenuListener{

        lateinit var listened: TextView
        lateinit var bookCover: ImageView
        lateinit var bookTitle: TextView
        lateinit var bookDuration: TextView
        lateinit var bookAuthor: TextView
        lateinit var bookReader: TextView
        lateinit var subsIndicator: TextView
        lateinit var plus18Indicator: TextView
        lateinit var bookSeriesName: TextView
        lateinit var bookSeriesNum: TextView
        lateinit var bookRating: RatingBar

        init {

            if (!loader) {
                listened = itemView.findViewById(R.id.listenedIndicator)
                bookCover = itemView.findViewById(R.id.book_cover)
                bookTitle = itemView.findViewById(R.id.book_title)
                bookDuration = itemView.findViewById(R.id.time_data)
                bookAuthor = itemView.findViewById(R.id.author_data)
                bookReader = itemView.findViewById(R.id.reader_data)
                subsIndicator = itemView.findViewById(R.id.subs_indicator)
                plus18Indicator = itemView.findViewById(R.id.plus18Indicator)
                bookSeriesName = itemView.findViewById(R.id.book_series_name)
                bookSeriesNum = itemView.findViewById(R.id.book_series_num)
                bookRating = itemView.findViewById(R.id.book_rating)

                itemView.setOnCreateContextMenuListener(this)
            }

        }

        /**
         * Shows exactly one of mark and unmark, based on the listened state. "Add to my books" is
         * shown only when BooksBDHelper has no record of the book. Nothing is adjusted if
         * mPosition is still null.
         */
        override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {

            val mInflater = MenuInflater(context)
            mInflater.inflate(R.menu.books_list_context, menu)

            mPosition?.let {

                var book = BooksData[it]

                when (checkListenedBook(book.id)){

                    true -> {

                        menu.findItem(R.id.unmark_book_as_listened).setVisible(true)
                        menu.findItem(R.id.mark_book_as_listened).setVisible(false)

                    }
                    false -> {

                        menu.findItem(R.id.unmark_book_as_listened).setVisible(false)
                        menu.findItem(R.id.mark_book_as_listened).setVisible(true)

                    }

                }

                val mybook = BooksBDHelper(context!!).read(book.id)

                if (mybook == null){

                    menu.findItem(R.id.add_book_in_my_books).setVisible(true)

                }else{

                    menu.findItem(R.id.add_book_in_my_books).setVisible(false)

                }

            }

        }

        /**
         * Registers only the plain click. Long clicks are set in onBindViewHolder because they
         * need the adapter's position state.
         */
        fun bind(book: Book, clickListener: (Book) -> Unit){

            itemView.setOnClickListener{

                clickListener(book)

            }

        }

    }

}
