/*
 * Holds one track row as read from the database, with book, author and reader ids plus optional
 * display names defaulting to empty, and turns it into the Track object used elsewhere in the app.
 */
package com.alvolia.andrapp.database.models

import com.alvolia.andrapp.objects.books.Track

class TrackModel(val id: Long, val
                       book_id: Long, val book_title:String = "",
                       val
                       author_id: Long, val author_name:String = "",
                       val
                       reader_id: Long, val reader_name:String = "",
                       val name: String,
                       val
                       number: Int, val
                       duration: Long, val format: String, val
                       bitrate:
                       Int, val next_id: Long?, val prev_id: Long?, val updated_at: String) {

    /**
     * Passes every field through in constructor order, putting an empty string in the slot after
     * prev_id and ending the call with true.
     */
    fun toDataObject() : Track {
        return Track(this.id, this.book_id, this.book_title, this.author_id,
            this.author_name, this.reader_id, this.reader_name, this.name, this.number,
            this.duration, this.format,this.bitrate, this.next_id, this.prev_id, "", this.updated_at, true)
    }
}
