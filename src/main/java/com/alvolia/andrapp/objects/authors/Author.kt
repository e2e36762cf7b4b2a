/*
 * Holds an author's profile fields; the timestamps are kept as strings.
 */
package com.alvolia.andrapp.objects.authors

data class Author(
    val id: Long,
    val name: String,
    val bio: String,
    val photo: String,
    val created_at: String,
    val updated_at: String,
    val rating: Double,
    val books_count: Long,
    val verified: Boolean
)
