/*
 * A RecyclerView adapter that lists bookmarks either as small cards with share, delete and
 * optional edit buttons, or as big cards whose button opens a context menu, plus one loader row
 * while a known total exceeds the loaded count. The constructor's array is copied into
 * BookmarksData through addData, and onBindViewHolder fills each row and wires its handlers.
 * Delete and edit call BookmarksApi on a background thread with doAsync, then change
 * BookmarksData, total and the row notifications on the UI thread. The optional ProgressBar given
 * to setLongOpsProgress is shown for the length of these calls. A big card's button stores its
 * bookmark id and position, which getBookmarkId and getPosition expose.
 */
package com.alvolia.andrapp.adapters

import android.content.Context
import android.content.Intent
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.alvolia.andrapp.R
import com.alvolia.andrapp.api.BookmarksApi
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SecondsToTime
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * total enables the loader row, bookmarksListDialog is cancelled after a share, with_edit shows
 * the edit button on small cards only, and big_card picks the layout and the button set.
 */
class BookmarksAdapter(
    val context: Context,
    data: Array<Bookmark>,
    val clickListener: (Bookmark) -> Unit,
    internal var total: Long? = null,
    private var bookmarksListDialog: MaterialDialog? = null,
    private val with_edit: Boolean = false,
    private val big_card: Boolean = false
) :
    RecyclerView.Adapter<BookmarksAdapter.BookmarkViewHolder>() {

    /**
     * Index here equals adapter position for bookmark rows; the loader row, when present, sits at
     * index size.
     */
    internal var BookmarksData = ArrayList<Bookmark>()
    private var longOps: ProgressBar? = null
    /**
     * mBookmarkID and mPosition stay null until a big card's context button is first tapped, and
     * hold the last tapped row after that.
     */
    private var mBookmarkID: Long? = null;
    private var mPosition: Int? = null

    init {
        addData(data)
    }

    fun getBookmarkId() = mBookmarkID
    fun getPosition() = mPosition

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BookmarkViewHolder {
        // Small card is the default layout, used only when neither branch below returns.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.bookmark_small_card, parent, false)
        // View type 2 is the loader row shown while more bookmarks are expected
        if (viewType == 2) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.adapter_loader, parent, false)
            // The loader flag makes the holder skip every findViewById, so its lateinit fields
            // stay unset; binding avoids them because the loader row's index equals the data size.
            return BookmarkViewHolder(itemView, true)
        } else if (big_card) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.bookmark_big_card, parent, false)
            return BookmarkViewHolder(view)
        }
        return BookmarkViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: BookmarkViewHolder,
        position: Int
    ) {
        // The loader row fails this check and is left as inflated.
        if (position < BookmarksData.size) {
            val bookmark = BookmarksData[position]
            holder.bind(bookmark, clickListener)
            val pos = SecondsToTime.secsToTime(bookmark.position)
            holder.bkm_time_and_trackname.text = "${pos} - ${bookmark.track_name}"
            holder.bkm_title.text = bookmark.title
            // Both branches set visibility because holders are recycled and may still carry the
            // state of an earlier row.
            if (bookmark.description.length > 0) {
                holder.bkm_desc.text = bookmark.description
                holder.bkm_desc.visibility = View.VISIBLE
            } else {
                holder.bkm_desc.visibility = View.GONE
            }

            if (big_card) {
                // Returning true consumes the long press, so the context menu opens only through
                // the button below.
                holder.itemView.setOnLongClickListener { true }

                // Id and the bind-time position are stored before the menu opens, so whoever
                // handles the menu item can read them through the getters.
                holder.bkm_context.setOnClickListener { v ->
                    setBookmarkId(bookmark.id);
                    setPosition(position)
                    holder.itemView.showContextMenu()
                }
            }

            if (!big_card) {
                holder.bkm_share.setOnClickListener {
                    val context = this.context
                    val intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, "Alvolia \n ${bookmark.title} \n ${bookmark.share_link}")
                        type = "text/plain"
                    }
                    context.startActivity(
                        Intent.createChooser(
                            intent, context.resources.getString(R.string.bookmark_share)
                        )
                    )
                    // Cancels the bookmarks list dialog only if one was given and is still
                    // showing, after the chooser has been started.
                    if (bookmarksListDialog != null && bookmarksListDialog!!.isShowing) bookmarksListDialog!!.cancel()
                }
                holder.bkm_delete.setOnClickListener {
                    val context = this.context
                    // The network check comes before the confirmation dialog, so offline taps only
                    // show a toast.
                    if (!NetworkConn.isNetworkConnected(context)) {
                        Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val dialog = MaterialDialog(context).apply {
                        message(R.string.are_u_sure)
                        negativeButton(R.string.no)
                        positiveButton(R.string.yes) { dialog ->
                            activeLongOps()
                            doAsync {
                                BookmarksApi(dialog.context).delete(bookmark.id)
                                uiThread {
                                    File(dialog.context.cacheDir.toString() + "/okhttp").deleteRecursively()
                                    // Removes this bookmark wherever it now sits, as an earlier
                                    // delete may have shifted it since bind time.
                                    // notifyDataSetChanged rebinds every row, so the other rows'
                                    // handlers get their new positions.
                                    BookmarksData.remove(bookmark);
                                    // Resetting total to the loaded size makes the loader row
                                    // disappear after a delete.
                                    total = BookmarksData.size.toLong()
                                    notifyDataSetChanged()
                                    disableLongOps()
                                }
                            }
                        }
                    }
                    dialog.show()
                }

                // The edit button is hidden explicitly, as a recycled holder may have had it
                // visible.
                if (with_edit == false) {
                    holder.bkm_edit.visibility = View.GONE
                } else {
                    val editButton = holder.bkm_edit
                    editButton.visibility = View.VISIBLE
                    editButton.setOnClickListener {
                        val dialog = MaterialDialog(editButton.context)
                            .title(R.string.bookmark_edit_title)
                            .customView(R.layout.bookmarks_edit)
                            .positiveButton(R.string.edit_save) { dialog ->
                                val ctx = editButton.context
                                // Unlike delete, the network check runs on save, and cancels the
                                // dialog when offline.
                                if (!NetworkConn.isNetworkConnected(ctx)) {
                                    Toast.makeText(ctx, R.string.no_network, Toast.LENGTH_SHORT).show()
                                    dialog.cancel()
                                    return@positiveButton
                                }
                                activeLongOps()
                                editButton.doAsync {
                                    // Only title and description come from the dialog; book_id,
                                    // track_id and position are sent unchanged from the bound
                                    // bookmark.
                                    val newBkm =
                                        BookmarksApi(editButton.context).edit(
                                            bookmark.id,
                                            dialog.view.findViewById<TextInputLayout>(R.id.bkm_title).editText!!.text.toString(),
                                            dialog.view.findViewById<TextInputLayout>(R.id.bkm_desc).editText!!.text.toString(),
                                            bookmark.book_id,
                                            bookmark.track_id,
                                            bookmark.position
                                        )
                                    uiThread {
                                        disableLongOps()
                                        // A null result counts as failure and leaves the list
                                        // unchanged.
                                        if (newBkm != null) {
                                            Toast.makeText(
                                                editButton.context,
                                                R.string.bookmark_edited,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                            // Replaces the row at its bind-time position and
                                            // redraws only that row.
                                            BookmarksData.set(position, newBkm)
                                            notifyItemChanged(position)
                                        } else {
                                            Toast.makeText(
                                                editButton.context,
                                                R.string.wrong_try_later,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                }
                            }
                            .negativeButton(R.string.close_text)
                        // Fields are prefilled after the dialog is built and before it is shown.
                        dialog.view.findViewById<TextInputLayout>(R.id.bkm_title).editText!!.setText(bookmark.title)
                        dialog.view.findViewById<TextInputLayout>(R.id.bkm_desc).editText!!.setText(bookmark.description)
                        dialog.show()
                    }
                }
            }
        }
    }

    /**
     * With total null no extra row is counted; with total set, the extra row appears only while
     * total exceeds the loaded count. For example, total 25 with 20 loaded gives 21 rows, and row
     * 20 is the loader.
     */
    override fun getItemCount() = if (total != null) {
        // compareTo of the Long total with the Int size is at most zero once every bookmark is
        // loaded, e.g. total 20 with 20 loaded gives 20 rows.
        if (total!!.compareTo(BookmarksData.size) <= 0) {
            BookmarksData.size
        } else BookmarksData.size + 1
    } else BookmarksData.size

    override fun getItemViewType(position: Int): Int {
        // Type 2 needs a known total; with total null there is no row at index size.
        return if (position == BookmarksData.size && total != null) {
            2
        } else {
            0
        }
    }

    /**
     * Appends in order and calls no notify method, so rows added after construction appear only
     * once the adapter is notified.
     */
    fun addData(data: Array<Bookmark>) {
        data.forEach { BookmarksData.add(it) }
    }

    inner class BookmarkViewHolder(itemView: View, loader: Boolean = false) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Each lateinit field is set only for its layout: share, delete and edit for small cards,
         * context for big cards. Reading one not set throws UninitializedPropertyAccessException.
         */
        private val loader_bool: Boolean = loader
        lateinit var bkm_time_and_trackname: TextView
        lateinit var bkm_title: TextView
        lateinit var bkm_desc: TextView
        lateinit var bkm_share: ImageView
        lateinit var bkm_delete: ImageView
        lateinit var bkm_edit: ImageView
        lateinit var bkm_context: ImageView


        init {
            if (!loader_bool) {
                bkm_time_and_trackname = itemView.findViewById(R.id.bkm_time_and_trackname)
                bkm_title = itemView.findViewById(R.id.bkm_title)
                bkm_desc = itemView.findViewById(R.id.bkm_desc)
                if (!big_card) {
                    bkm_share = itemView.findViewById(R.id.bkm_share)
                    bkm_delete = itemView.findViewById(R.id.bkm_delete)
                    bkm_edit = itemView.findViewById(R.id.bkm_edit)
                }
                if (big_card) {
                    bkm_context = itemView.findViewById(R.id.bkm_context)
                    // Only big-card holders get a context menu listener, one new instance per
                    // holder.
                    itemView.setOnCreateContextMenuListener(contextMenuListener())
                }
            }

        }

        fun bind(bookmark: Bookmark, clickListener: (Bookmark) -> Unit) {
            // The click handler is replaced on every bind, so it always calls clickListener with
            // the row's current bookmark.
            itemView.setOnClickListener { clickListener(bookmark) }
        }
    }

    /**
     * Passing null turns progress display off, as activeLongOps and disableLongOps do nothing
     * without a bar.
     */
    fun setLongOpsProgress(progress_bar: ProgressBar?) {
        this.longOps = progress_bar;
    }

    internal fun activeLongOps() {
        if (longOps != null) longOps!!.visibility = View.VISIBLE
    }

    internal fun disableLongOps() {
        if (longOps != null) {
            longOps!!.visibility = View.GONE
        }
    }

    private fun setBookmarkId(bkm_id: Long) {
        mBookmarkID = bkm_id
    }

    /**
     * Removes the row without notifying, and resets total so the loader row is no longer counted.
     */
    fun deleteBookmark(position: Int) {
        BookmarksData.removeAt(position);
        total = BookmarksData.size.toLong()
    }

    /**
     * Removal then insert at the same index keeps the size, so total only ends equal to the loaded
     * count; no notify is called.
     */
    fun updateBookmark(position: Int, bookmark: Bookmark) {
        BookmarksData.removeAt(position);
        BookmarksData.add(position, bookmark)
        total = BookmarksData.size.toLong()
    }

    private fun setPosition(pos: Int) {
        mPosition = pos
    }

    inner class contextMenuListener : View.OnCreateContextMenuListener {
        override fun onCreateContextMenu(
            menu: ContextMenu?,
            v: View?,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            // Only inflates the menu; the row it refers to was stored when the big card's context
            // button was tapped.
            MenuInflater(context).inflate(R.menu.bookmark_list_context, menu)
        }

    }

}
