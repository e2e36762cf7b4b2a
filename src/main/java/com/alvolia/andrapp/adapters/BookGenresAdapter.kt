/*
 * Shows genre cover images in a RecyclerView, with a loader row after the loaded genres whenever a
 * total is given and differs from the loaded count. The constructor fills the internal list
 * through addData, and the same method appends later pages. getItemCount and getItemViewType agree
 * on which position is the loader, and onCreateViewHolder inflates either the loader or a cover
 * card to match. onBindViewHolder loads each cover with Glide behind a shared spinner placeholder
 * and wires taps to the click listener.
 */
package com.alvolia.andrapp.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.alvolia.andrapp.R
import com.alvolia.andrapp.objects.genres.Genre
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

@Suppress("ControlFlowWithEmptyBody")
class BookGenresAdapter(private val context: Context , private val data: Array<Genre>, val clickListener: (Genre) -> Unit, private val total : Long? = null) : RecyclerView.Adapter<BookGenresAdapter.BookGenresViewHolder>(){

    /**
     * Any position at or past this list's size is the loader, never a genre.
     */
    private var GenresData = ArrayList<Genre>()

    /**
     * Kotlin runs property initializers and init blocks in declaration order. GenresData must
     * therefore be declared above this block, or addData would meet an uninitialized list.
     */
    init {
        addData(data)
    }

    /**
     * One spinner, started once and tinted with the title bar color, is shared as the placeholder
     * by every cover request in this adapter.
     */
    private var circularProgressDrawable = CircularProgressDrawable(context).apply {
        strokeWidth = 5f
        centerRadius = 30f
        setColorFilter(context.resources.getColor(R.color.colorTitleBar), PorterDuff.Mode.SRC_IN)
        start()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookGenresViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.book_genres_card, parent, false)
        // Type 2 holders skip the cover lookup, so their book_genres_cover stays uninitialized.
        if(viewType == 2){
            val loader = inflater.inflate(R.layout.adapter_loader, parent, false)
            return BookGenresViewHolder(loader,true)
        }
        return BookGenresViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookGenresViewHolder, position: Int) {
        // Skipping the loader position keeps its uninitialized cover field from being read.
        if (position< GenresData.size) {
            val genre = GenresData[position]
            holder.bind(genre, clickListener)

            try {
                // A null cover URI hides the image view instead of loading anything. The else
                // branch also resets the visibility on recycled cards.
                if (genre.origin_cover_uri != null) {
                    val builder: RequestBuilder<Drawable> = Glide.with(holder.itemView)
                        .load(genre.origin_cover_uri)
                        .apply(RequestOptions().placeholder(circularProgressDrawable).centerInside())
                    // The created options are not applied to the request
                    RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                    builder.into(holder.book_genres_cover)
                    holder.book_genres_cover.visibility = View.VISIBLE
                    // The genre name becomes the content description for the cover image.
                    holder.book_genres_cover.contentDescription = genre.name
                }
                else holder.book_genres_cover.visibility = View.GONE
            }catch (e:IllegalArgumentException){
                // An IllegalArgumentException from Glide hides the cover for this row.
                holder.book_genres_cover.visibility = View.GONE
            }
        }

    }

    inner class BookGenresViewHolder(itemView: View, private var loader:Boolean = false) : RecyclerView.ViewHolder(itemView){

        lateinit var book_genres_cover : ImageView

        init {
            if(!loader) {
                book_genres_cover = itemView.findViewById(R.id.book_genres_cover)
            }
        }
        fun bind(genre: Genre, clickListener: (Genre) -> Unit) {
            itemView.setOnClickListener { clickListener(genre) }
        }
    }

    override fun getItemCount(): Int {

        // Any mismatch between total and the loaded count, higher or lower, adds a loader row. For
        // example, 10 loaded of 30 gives 11 rows, and 30 of 30 gives 30. No total adds no row.
        return total?.let { if(it != GenresData.size.toLong()) GenresData.size.plus(1) else GenresData.size } ?: GenresData.size
    }

    override fun getItemViewType(position: Int): Int {
        // This matches getItemCount, so the position right after the last genre is the loader
        // whenever a total exists.
        return if(position == GenresData.size && total != null){
            2
        } else{
            0
        }
    }

    fun addData(data: Array<Genre>) {
        // An empty array adds nothing. Duplicates are kept, and nothing here notifies the
        // RecyclerView of the new items.
        if(data.isNotEmpty()) {
            for (i in data)
                GenresData.add(i)
        }
    }
}
