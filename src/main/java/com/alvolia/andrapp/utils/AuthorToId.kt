/*
 * Maps an author name to its id by exact name match, and returns null when no author matches.
 */
package com.alvolia.andrapp.utils

import com.alvolia.andrapp.objects.authors.AuthorItem

object AuthorToId {
    fun authorToId(authorName: String, authors: ArrayList<AuthorItem>): Long? {
        // An empty list gives the empty range 0..-1, so the loop is skipped; on duplicate names
        // the first match wins.
        for(i in 0..authors.size - 1) {
            if(authors[i].name == authorName) return authors[i].id
        }

        return null
    }
}
