/*
 * Holds a genre's stored fields, with cover as the only nullable one, and converts them into a
 * Genre.
 */
package com.alvolia.andrapp.database.models

import com.alvolia.andrapp.objects.genres.Genre

class GenreModel(id: Long, name: String, hex_color: String, cover: String?, created_at: String, updated_at: String) {
    val id: Long
    val name: String
    val hex_color: String
    val cover: String?
    val created_at: String
    val updated_at: String

    init {
        this.id = id
        this.name = name
        this.hex_color = hex_color
        this.cover = cover
        this.created_at = created_at
        this.updated_at = updated_at
    }

    /**
     * Passes the six fields in order, with cover staying null if it was null; the last two Genre
     * arguments get empty strings.
     */
    fun toDataObject() : Genre {
        return Genre(
            this.id,
            this.name,
            this.hex_color,
            this.cover,
            this.created_at,
            this.updated_at,
            "",
            ""
        )
    }
}
