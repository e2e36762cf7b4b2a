package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.support.RemoteConfigFB

/**
 * Posts a user's book, author and reader ratings for one book, each as a string. It reports
 * success only when the server replies exactly "ok".
 */
class RatingsApi(private val context: Context) {

    private val api_domain = RemoteConfigFB(context).getString("api_domain", "https://audiobooks.example")
    private val apiRequest = ApiRequest(context)

    fun setBookRating(book_id: Long, book_rating: Int, author_rating: Int, reader_rating: Int, wlr: Boolean = true): Boolean {
        val url = "$api_domain/api/v1/book/$book_id/rating"
        val post_data = mapOf(
            "book_rating" to book_rating.toString(),
            "author_rating" to author_rating.toString(),
            "reader_rating" to reader_rating.toString()
        )
        val response = apiRequest.sendReq(url, "POST", post_data, wlr = wlr)
        // The match is exact and case-sensitive, so a reply of "OK" or "ok\n" gives false.
        if(response == "ok") return true
        return false
    }

}
