/*
 * Looks up a genre id by exact, case-sensitive name, returning the first match or null when none
 * matches.
 */
package com.alvolia.andrapp.utils

import com.alvolia.andrapp.objects.genres.Genre

object GenreToId {
    fun genreToId(genreName: String, genres: ArrayList<Genre>) : Long? {
        for(i in genres) {
            if(i.name == genreName) {
                return i.id
            }
        }
        return null
    }
}
