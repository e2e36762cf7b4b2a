/*
 * Holds a reader's stored fields as read-only properties and converts them into the Reader object.
 */
package com.alvolia.andrapp.database.models

import com.alvolia.andrapp.objects.readers.Reader

class ReaderModel(id: Long, name: String, bio: String, photo: String, rating: Double, books_count: Long, updated_at: String, verified: Boolean) {
    val id: Long
    val name: String
    val bio: String
    val photo: String
    val rating: Double
    val books_count: Long
    val updated_at: String
    val verified: Boolean

    init {
        this.id = id
        this.name = name
        this.bio = bio
        this.photo = photo
        this.rating = rating
        this.books_count = books_count
        this.updated_at = updated_at
        this.verified = verified
    }

    /**
     * Passes the fields in declaration order, except that an empty string goes in seventh place,
     * between books_count and updated_at, for a Reader argument that has no field in this model.
     */
    fun toDataObject(): Reader {
        return Reader(
            this.id,
            this.name,
            this.bio,
            this.photo,
            this.rating,
            this.books_count,
            "",
            this.updated_at,
            this.verified
        )
    }
}
