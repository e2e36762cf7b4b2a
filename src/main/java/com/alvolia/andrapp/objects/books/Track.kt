/*
 * Describes one audio track of a book; next and previous track ids are nullable.
 */
package com.alvolia.andrapp.objects.books

/**
 * from_db is the only mutable property and defaults to false when omitted.
 */
data class Track(
    val id: Long,
    val book_id: Long,
    val book_title: String,
    val author_id: Long,
    val author_name: String,
    val reader_id: Long,
    val reader_name: String,
    val name: String,
    val number: Int,
    val duration: Long,
    val format: String,
    val bitrate: Int,
    val next_id: Long?,
    val prev_id: Long?,
    val created_at: String,
    val updated_at: String,
    var from_db: Boolean = false
)
