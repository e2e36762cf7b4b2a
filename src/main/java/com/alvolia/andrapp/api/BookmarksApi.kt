package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson

class BookmarksApi(private val context: Context) {

    private val gson = Gson()
    private val api_domain = RemoteConfigFB(context).getString("api_domain", "https://audiobooks.example")
    private val apiRequest = ApiRequest(context)

    /**
     * Creates a bookmark at position (seconds) of the track and returns it. Bodies of up to four
     * characters give null, here and in the other calls of this class.
     */
    fun add(title: String, description: String, book_id: Long, track_id: Long, position: Long, wlr: Boolean = true): Bookmark? {
        val url = "$api_domain/api/v1/me/bookmarks"
        val post_data = bookmarkData(title, description, book_id, track_id, position)
        val response = apiRequest.sendReq(url, "POST", post_data, use_cache = false, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Bookmark::class.java)
    }

    /**
     * The new title and description are sent together with the bookmark's unchanged book, track
     * and position.
     */
    fun edit(bookmark_id: Long, title: String, description: String, book_id: Long, track_id: Long, position: Long, wlr: Boolean = true): Bookmark? {
        val url = "$api_domain/api/v1/me/bookmarks/$bookmark_id"
        val post_data = bookmarkData(title, description, book_id, track_id, position)
        val response = apiRequest.sendReq(url, "PUT", post_data, use_cache = false, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Bookmark::class.java)
    }

    /**
     * The id is nullable because the list's context menu keeps the selected id as Long?.
     */
    fun delete(bookmark_id: Long?, wlr: Boolean = true) {
        val url = "$api_domain/api/v1/me/bookmarks/$bookmark_id"
        apiRequest.sendReq(url, "DELETE", null, use_cache = false, wlr = wlr)
    }

    fun getBySlug(slug: String, wlr: Boolean = true): Bookmark? {
        val url = "$api_domain/api/v1/bookmarks/$slug"
        val response = apiRequest.sendReq(url, "GET", null, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Bookmark::class.java)
    }

    /** The form body of a bookmark, as add and edit send it. */
    private fun bookmarkData(title: String, description: String, book_id: Long, track_id: Long, position: Long) = mapOf(
        "title" to title,
        "description" to description,
        "book_id" to book_id.toString(),
        "track_id" to track_id.toString(),
        "position" to position.toString()
    )
}
