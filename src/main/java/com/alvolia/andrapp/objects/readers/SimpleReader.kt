package com.alvolia.andrapp.objects.readers

/**
 * An entry of Book.readersid: only id and name.
 */
data class SimpleReader(val id: Long, val name: String)
