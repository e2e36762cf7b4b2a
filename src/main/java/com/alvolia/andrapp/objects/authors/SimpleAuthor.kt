package com.alvolia.andrapp.objects.authors

/**
 * An entry of Book.authorsid: only id and name.
 */
data class SimpleAuthor (
    val id: Long,
    val name: String
)
