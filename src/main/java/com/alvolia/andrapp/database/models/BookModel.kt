/*
 * Holds a book's stored fields, all read-only except author_name, and turns them into the fuller
 * Book object, filling Book's extra arguments with fixed values.
 */
package com.alvolia.andrapp.database.models

import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.SimpleBook

/**
 * author_name, reader_name, download_enable and for_subscribers default to "", "", 0 and 1, so
 * callers may leave them out.
 */
class BookModel(
    id: Long,
    author_id: Long,
    author_name: String = "",
    reader_id: Long,
    reader_name: String = "",
    title: String,
    slug: String?,
    bio: String,
    cover: String,
    duration: Long,
    rating: Double,
    plus_18: Int,
    updated_at: String,
    tracks_count: Long,
    download_enable: Int = 0,
    for_subscribers: Int = 1,
    series_name: String,
    series_num: Double,
    series_id: Long,
    genres_ids: String,
    comments_count: Long
) {
    val id: Long
    val author_id: Long
    /**
     * The only var, so the author name can be set after construction.
     */
    var author_name: String
    val reader_id: Long
    val reader_name: String
    val title: String
    val slug: String?
    val bio: String
    val cover: String
    val duration: Long
    val rating: Double
    val plus_18: Int
    val updated_at: String
    val tracks_count: Long
    val download_enable: Int
    val for_subscribers: Int
    val series_name: String
    val series_num: Double
    val series_id: Long
    val genres_ids: String
    val comments_count: Long

    init {
        this.id = id
        this.author_id = author_id
        this.author_name = author_name
        this.reader_id = reader_id
        this.reader_name = reader_name
        this.title = title
        this.slug = slug
        this.bio = bio
        this.cover = cover
        this.duration = duration
        this.rating = rating
        this.plus_18 = plus_18
        this.updated_at = updated_at
        this.tracks_count = tracks_count
        this.download_enable = download_enable
        this.for_subscribers = for_subscribers
        this.series_name = series_name
        this.series_num = series_num
        this.series_id = series_id
        this.genres_ids = genres_ids
        this.comments_count = comments_count
    }

    /**
     * slug falls back to "" when null. for_subscribers becomes true for any nonzero value, while
     * plus_18 becomes true only when it equals 1, so a value of 2 maps to false. download_enable
     * is not passed. The link argument joins id and slug with two hyphens, so id 42 and slug abc
     * end in 42--abc. The last argument is an empty SimpleBook array.
     */
    fun toDataObject() : Book {
        return Book(
            this.id,
            this.author_id,
            this.author_name,
            this.reader_id,
            this.reader_name,
            this.title,
            this.slug ?: "",
            this.bio,
            this.cover,
            this.duration,
            true,
            "",
            this.updated_at,
            this.rating,
            null,
            this.tracks_count,
            true,
            this.for_subscribers != 0,
            false,
            this.plus_18 == 1,
            null,
            "https://audio-library.example/book/" + this.id + "--" + this.slug,
            this.series_name,
            this.series_num,
            this.series_id,
            this.genres_ids,
            this.comments_count,
            null,
            null,
            arrayOf<SimpleBook>()
        )
    }
}
