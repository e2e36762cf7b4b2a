/*
 * Pairs an author id with a name, without Author's other fields.
 */
package com.alvolia.andrapp.objects.authors

data class AuthorItem (
    val id: Long,
    val name: String
)
