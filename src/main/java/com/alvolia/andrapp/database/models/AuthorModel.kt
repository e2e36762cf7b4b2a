/*
 * Holds an author's stored fields as read-only properties and converts them into the Author
 * object.
 */
package com.alvolia.andrapp.database.models

import com.alvolia.andrapp.objects.authors.Author

class AuthorModel(id: Long, name: String, bio: String, photo: String, rating: Double, books_count: Long, updated_at: String, verified: Boolean) {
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
     * Reorders the fields for the Author constructor, where rating and books_count come after
     * updated_at, and fills the fifth argument, which has no field in this model, with an empty
     * string.
     */
    fun toDataObject() : Author {
        return Author(
            this.id,
            this.name,
            this.bio,
            this.photo,
            "",
            this.updated_at,
            this.rating,
            this.books_count,
            this.verified
        )
    }
}
