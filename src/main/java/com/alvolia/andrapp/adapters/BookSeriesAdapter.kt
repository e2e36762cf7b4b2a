/*
 * Shows series cover images as RecyclerView rows, with an optional trailing loader row. The
 * constructor's array seeds SeriesData, and addData appends later pages to the same list.
 * getItemCount and getItemViewType both compare that list's size with total to decide whether one
 * extra row of view type 2 exists. onCreateViewHolder inflates the loader layout for that type,
 * and onBindViewHolder fills only positions inside the list, so the loader row is never bound.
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
import com.alvolia.andrapp.objects.series.SingleSeries
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class BookSeriesAdapter (
    private val context: Context,
    private val data: Array<SingleSeries>,
    val clickListener: (SingleSeries) -> Unit,
    private val total: Long? = null
) : RecyclerView.Adapter<BookSeriesAdapter.BookSeriesViewHolder>(){
    /**
     * When loader is true, book_series_cover is never assigned, so it may only be read for
     * positions inside the data list.
     */
    inner class BookSeriesViewHolder(itemView: View, private val loader: Boolean = false) : RecyclerView.ViewHolder(itemView) {
        lateinit var book_series_cover: ImageView
        init {
            if (!this.loader) {
                this.book_series_cover = itemView.findViewById(R.id.book_series_cover)
            }
        }
        fun bind(singleSeries: SingleSeries,  clickListener: (SingleSeries) -> Unit) {
            this.itemView.setOnClickListener {
                clickListener(singleSeries)
            }
        }
    }

    /**
     * Declared above the init block because Kotlin runs initialisers in order, and addData in init
     * needs this list to exist.
     */
    private var SeriesData = arrayListOf<SingleSeries>()
    init {
        this.addData(this.data)
    }
    /**
     * One spinning drawable, started once here, is the placeholder for every cover load.
     */
    private var circularProgressDrawable: CircularProgressDrawable = CircularProgressDrawable(this.context).apply {
        strokeWidth = 5f
        centerRadius = 30f
        setColorFilter(this@BookSeriesAdapter.context.resources.getColor(R.color.colorTitleBar), PorterDuff.Mode.SRC_IN)
        start()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookSeriesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_series_card, parent, false)
        // Type 2 marks the row just past the data, so the card view inflated above goes unused.
        if (viewType == 2) {
            val loader = LayoutInflater.from(parent.context).inflate(R.layout.adapter_loader, parent, false)
            return BookSeriesViewHolder(loader, true)
        }
        return BookSeriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookSeriesViewHolder, position: Int) {
        // Positions at or past the list size belong to the loader row, which has no cover view.
        if (position < SeriesData.size) {
            val series = SeriesData[position]
            holder.bind(series, clickListener)
            if (series.origin_cover_uri != null) {
                // If Glide throws IllegalArgumentException, the cover is hidden and the bind goes
                // on.
                try {
                    val builder: RequestBuilder<Drawable> = Glide.with(holder.itemView)
                        .load(series.origin_cover_uri)
                        .apply(RequestOptions().placeholder(this.circularProgressDrawable).centerInside())
                    RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                    builder.into(holder.book_series_cover)
                    holder.book_series_cover.visibility = View.VISIBLE
                } catch (e: IllegalArgumentException) {
                    holder.book_series_cover.visibility = View.GONE
                }
            } else {
                holder.book_series_cover.visibility = View.GONE
            }
        }
    }
    // One extra row for the loader until the known total has been loaded
    override fun getItemCount(): Int {
        // The loader row drops when there is no total or the count equals it exactly. For example,
        // total 40 with 30 loaded gives 31 rows, and with 40 loaded gives 40 rows.
        return if (this.total == null || this.total == this.SeriesData.size.toLong()) {
            this.SeriesData.size
        } else {
            this.SeriesData.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, with 30 items and a total of 40, position 30 is type 2.
        return if(position == this.SeriesData.size && this.total != null) 2 else 0
    }

    /**
     * Appends in order and keeps duplicates, but calls no notify method, so the caller must tell
     * the adapter about the new rows.
     */
    fun addData(data: Array<SingleSeries>) {
        if (data.isNotEmpty()) {
            for (series in data) {
                this.SeriesData.add(series)
            }
        }
    }
}
