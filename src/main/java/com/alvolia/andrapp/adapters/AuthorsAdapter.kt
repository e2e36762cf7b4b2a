/*
 * Shows authors in a RecyclerView and adds a loading row after them while a given total is larger
 * than the loaded count. The constructor copies the array into an internal list through addData,
 * which can also append later pages. getItemCount and getItemViewType decide whether the last
 * position is the loader, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * fills only positions that hold an author, showing a photo or initials, the name, the book count
 * and a verified mark, and it sends taps to the click listener.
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
import com.alvolia.andrapp.objects.authors.Author
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

@Suppress("ControlFlowWithEmptyBody")
class AuthorsAdapter(private val context: Context , private val data: Array<Author>, val clickListener: (Author) -> Unit, private val total : Long? = null) : RecyclerView.Adapter<AuthorsAdapter.AuthorViewHolder>(){

    /**
     * This list grows only through addData. Any position at or past its size is never filled with
     * author data.
     */
    private var AuthorsData = ArrayList<Author>()

    init {
        addData(data)
    }

    /**
     * View type 2 gets the loader layout, and its holder's view fields stay uninitialized. Any
     * other type gets an author card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.author_reader_card, parent, false)
        if(viewType == 2){
            val loader = inflater.inflate(R.layout.adapter_loader, parent, false)
            return AuthorViewHolder(loader,true)
        }
        return AuthorViewHolder(view)
    }

    override fun onBindViewHolder(holder: AuthorViewHolder, position: Int) {
        // This guards the loader position, whose holder has no view fields, so reading them there
        // would throw.
        if (position< AuthorsData.size) {
        val author = AuthorsData[position]
        holder.bind(author, clickListener)

        // A photo URL containing noimage.png shows initials instead: a name of "Ab Cd" shows "AC",
        // and a one-word name shows one letter.
        if(author.photo.contains("noimage.png")){
            val name = author.name.split(" ")
            var textWithPhoto = name[0].take(1)
            if (name.size>1){
                textWithPhoto +=name[1].take(1)
            }
            holder.profileImage.visibility = View.GONE
            holder.textWithPhoto.visibility = View.VISIBLE
            holder.textWithPhoto.text = textWithPhoto
        }
        // Each branch sets the visibility of both views, so a recycled card that showed initials
        // switches back to the photo, and the reverse.
        if(!author.photo.contains("noimage.png")) {
            holder.textWithPhoto.visibility = View.GONE
            holder.profileImage.visibility = View.VISIBLE
            // Glide's IllegalArgumentException is caught and ignored, which leaves the image view
            // as it was.
            try {
                val builder: RequestBuilder<Drawable> = Glide.with(holder.itemView)
                    .load(author.photo)
                // The created options are not applied to the request
                RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                builder.into(holder.profileImage)
            }catch (e:IllegalArgumentException){}
        }

        holder.profileName.text = author.name
        holder.booksCount.text = author.books_count.toString()

            // Both branches set the visibility because holders are recycled. Otherwise a mark
            // shown for a verified author could stay on an unverified one.
            if(author.verified){
                holder.verified.visibility = View.VISIBLE
            }
            else{
                holder.verified.visibility = View.GONE
            }
        }
    }

    /**
     * The loader flag marks a holder built on the loader layout, and it skips the findViewById
     * lookups.
     */
    inner class AuthorViewHolder(itemView: View, private var loader:Boolean = false) : RecyclerView.ViewHolder(itemView){
        lateinit var profileImage : CircleImageView
        lateinit var profileName : TextView
        lateinit var booksCount : TextView
        lateinit var textWithPhoto : TextView
        lateinit var verified : ImageView

        init {
            if(!loader) {
                profileImage = itemView.findViewById(R.id.profileImage)
                profileName = itemView.findViewById(R.id.profileName)
                booksCount = itemView.findViewById(R.id.booksCount)
                textWithPhoto = itemView.findViewById(R.id.textWithPhoto)
                verified = itemView.findViewById(R.id.verified)
            }
        }
        /**
         * Rebinding replaces the listener, so a recycled card reports the author it now shows.
         */
        fun bind(author: Author, clickListener: (Author) -> Unit) {
            itemView.setOnClickListener { clickListener(author) }
        }
    }

    override fun getItemCount(): Int {

        // With a total, a loader row is added only while the total exceeds the loaded count. For
        // example, 20 loaded of 50 gives 21 rows, and 50 of 50 gives 50.
        return total?.let { if(it>AuthorsData.size) AuthorsData.size.plus(1) else AuthorsData.size } ?: AuthorsData.size.plus(1)
    }

    override fun getItemViewType(position: Int): Int {
        // The position just past the loaded authors is the loader, but only when a total was
        // given.
        return if(position == AuthorsData.size && total != null){
            2
        } else{
            0
        }
    }

    /**
     * Appends in order without clearing or dropping duplicates. Nothing here notifies the
     * RecyclerView of the new items.
     */
    fun addData(data: Array<Author>) {
        for (i in data)
            AuthorsData.add(i)
    }
}
