/*
 * Holds one book's record: ids and names of author and reader, text and cover data, duration,
 * access flags, series placement, and nested author, reader and alternative-book arrays, with a
 * nullable saved position.
 */
package com.alvolia.andrapp.objects.books

import com.alvolia.andrapp.objects.authors.SimpleAuthor
import com.alvolia.andrapp.objects.readers.SimpleReader
import com.alvolia.andrapp.objects.user.UserSavedPosition

/**
 * from_db is the only mutable field and starts false. Generated equals and hashCode compare the
 * Array fields by reference, not by content.
 */
data class Book (
    val id: Long,
    val author_id: Long,
    val author_name: String,
    val reader_id: Long,
    val reader_name: String,
    val title: String,
    val slug: String,
    val bio: String,
    val cover: String,
    val duration: Long,
    val public: Boolean,
    val created_at: String,
    val updated_at: String,
    val rating: Double,
    val saved_position: UserSavedPosition?,
    val tracks_count: Long,
    var from_db: Boolean = false,
    val for_subscribers: Boolean,
    val for_patreon: Boolean,
    val plus_18: Boolean,
    val sizes: Map<String, String>?,
    val url: String,
    val series_name: String = "",
    val series_num: Double = 0.0,
    val series_id: Long,
    val genres_ids: String,
    val comments_count: Long,
    val authorsid: Array<SimpleAuthor>?,
    val readersid: Array<SimpleReader>?,
    val alternatives: Array<SimpleBook>
)
