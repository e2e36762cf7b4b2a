/*
 * Holds a book's bookmark count, title and reader, with optional series name and number.
 */
package com.alvolia.andrapp.objects.bookmarks

data class BookmarksBook (
    val book_id: Long,
    val bkm_count: Int,
    val title: String,
    val reader_name: String,
    val series_name: String = "",
    val series_num: Double = 0.0
)
