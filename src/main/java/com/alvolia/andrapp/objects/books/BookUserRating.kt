/*
 * Holds one user's rating of one book, split into overall, reader and author scores.
 */
package com.alvolia.andrapp.objects.books

data class BookUserRating(
    val id: Long,
    val book_id: Long,
    val user_id: Long,
    val rating: Int,
    val rating_reader: Int,
    val rating_author: Int,
    val created_at: String,
    val updated_at: String
)
