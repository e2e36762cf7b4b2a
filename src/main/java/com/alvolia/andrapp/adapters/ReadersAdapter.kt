/*
 * Shows a list of readers in a RecyclerView, with an optional loading row after the last loaded
 * reader. The constructor's array is copied into an internal list, and addData appends further
 * readers to that same list. getItemCount and getItemViewType compare the position to that list's
 * size and to total to decide whether the extra row exists and that it uses the loader layout.
 * onBindViewHolder fills each reader row with a photo or initials, the name, the book count and a
 * verified mark. It also sets a click handler that passes the reader to clickListener.
 */
package com.alvolia.andrapp.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvolia.andrapp.R
import com.alvolia.andrapp.objects.readers.Reader
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView

class ReadersAdapter(
    private val context: Context,
    private val data: Array<Reader>,
    val clickListener: (Reader) -> Unit,
    private val total: Long? = null
) :
    RecyclerView.Adapter<ReadersAdapter.ReaderViewHolder>() {
    /**
     * Holds every reader shown so far. It must be declared above the init block, since Kotlin runs
     * initializers in order and addData would otherwise reach an unset list.
     */
    private val ReadersData: ArrayList<Reader> = ArrayList()

    /**
     * The loader flag marks the footer row, whose layout lacks these views, so the lateinit fields
     * stay unset for it and must not be read.
     */
    inner class ReaderViewHolder(itemView: View, private val loader: Boolean = false) :
        RecyclerView.ViewHolder(itemView) {
        lateinit var profileImage: CircleImageView
        lateinit var profileName: TextView
        lateinit var booksCount: TextView
        lateinit var textWithPhoto: TextView
        lateinit var verified: ImageView

        init {
            if (!loader) {
                profileImage = itemView.findViewById(R.id.profileImage)
                profileName = itemView.findViewById(R.id.profileName)
                booksCount = itemView.findViewById(R.id.booksCount)
                textWithPhoto = itemView.findViewById(R.id.textWithPhoto)
                verified = itemView.findViewById(R.id.verified)
            }
        }

        fun bind(reader: Reader, clickListener: (Reader) -> Unit) {
            itemView.setOnClickListener { clickListener(reader) }
        }

    }

    init {
        addData(data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReaderViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.author_reader_card, parent, false)
        if (viewType == 2) {
            val viewLoade =
                LayoutInflater.from(parent.context).inflate(R.layout.adapter_loader, parent, false)
            return ReaderViewHolder(viewLoade, true)
        }
        return ReaderViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReaderViewHolder, position: Int) {
        // The footer sits at position size, so this guard keeps binding away from its unset
        // lateinit views.
        if (position < ReadersData.size) {
            val reader = ReadersData[position]

            holder.bind(reader, clickListener)

            // Readers whose photo contains noimage.png get text initials instead: for "Anna Maria
            // Lee" the first two words give "AM", and a single-word name gives one letter.
            if (reader.photo.contains("noimage.png")) {
                var initials = reader.name.split(" ")[0].take(1)
                if (reader.name.split(" ").size > 1) {
                    initials =
                        initials + reader.name.split(" ")[1].take(1)
                }
                holder.profileImage.visibility = View.GONE
                holder.textWithPhoto.visibility = View.VISIBLE
                holder.textWithPhoto.text = initials
            }
            if (!reader.photo.contains("noimage.png")) {
                holder.textWithPhoto.visibility = View.GONE
                holder.profileImage.visibility = View.VISIBLE
                try {
                    val builder: RequestBuilder<Drawable> = Glide.with(holder.itemView)
                        .load(reader.photo)
                    RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                    builder.into(holder.profileImage)
                } catch (illArg: IllegalArgumentException) {
                }
            }

            holder.profileName.text = reader.name
            holder.booksCount.text = reader.books_count.toString()
            // Both branches set visibility, since a recycled holder may still carry the state of a
            // previous reader.
            if (reader.verified) {
                holder.verified.visibility = View.VISIBLE
            }else{
                holder.verified.visibility = View.GONE
            }
        }
    }

    // View type 2 is the loading footer shown after the last loaded item
    override fun getItemViewType(position: Int): Int {
        if (position == ReadersData.size && total != null) return 2
        return 0
    }

    override fun getItemCount(): Int {
        // With total 50 and 20 loaded, this gives 21 rows. With total 20 and 20 loaded, it gives
        // 20. With no total, there is no extra row.
        if (total != null && total > ReadersData.size) {
            return ReadersData.size + 1
        }
        return ReadersData.size

    }

    /**
     * Appends without notifying the adapter, so the RecyclerView sees the new rows only after the
     * caller sends a notify call.
     */
    fun addData(data: Array<Reader>) {
        for (reader in data) ReadersData.add(reader)
    }
}
