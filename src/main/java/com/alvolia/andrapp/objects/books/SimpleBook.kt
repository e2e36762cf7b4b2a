/*
 * Holds a book's id and title with its author and reader names.
 */
package com.alvolia.andrapp.objects.books

data class SimpleBook(
    val id: Long,
    val title: String,
    val author_name: String,
    val reader_name: String
)
