/*
 * Wraps the book and track endpoints of the remote API. Each method builds a URL under the
 * configured domain, sends it through ApiRequest and has Gson turn the returned string into a
 * model object. A reply too short to hold JSON makes the method return null instead of being
 * parsed. The two listened methods ignore the reply.
 */
package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.BookUserRating
import com.alvolia.andrapp.objects.books.Books
import com.alvolia.andrapp.objects.books.Track
import com.alvolia.andrapp.objects.books.TrackStore
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class BooksApi(private val context: Context) {

    private val gson = Gson()
    /**
     * The domain is read once, when the instance is built, so a remote config change only reaches
     * instances created afterwards; the second argument is the fallback value.
     */
    private val api_domain = RemoteConfigFB(context).getString("api_domain", "https://audiobooks.example")
    private val apiRequest = ApiRequest(context)

    fun getRecommends(args: Map<String, String>?, wlr: Boolean = true): Books? {
        val url = "$api_domain/api/v1/books/recomends"
        val response = apiRequest.sendReq(url, "GET", args, wlr = wlr)
        // A body of zero or one characters cannot be JSON, so it becomes null; two characters such
        // as "{}" still go to Gson.
        if(response.length < 2) return null
        return gson.fromJson(response, Books::class.java)
    }

    fun getBooks(args: Map<String, String>?, wlr: Boolean = true): Books? {
        val url = "$api_domain/api/v1/books"
        val response = apiRequest.sendReq(url, "GET", args, wlr = wlr)
        if(response.length < 2) return null
        return gson.fromJson(response, Books::class.java)
    }

    fun getBook(book_id: Long, use_cache: Boolean = true, wlr: Boolean = true): Book? {
        val url = "$api_domain/api/v1/book/$book_id"
        val response = apiRequest.sendReq(url, "GET", null, use_cache, wlr = wlr)
        if(response.length < 2) return null
        return gson.fromJson(response, Book::class.java)
    }

    fun getTracks(book_id: Long, wlr: Boolean = true): ArrayList<Track>? {
        val url = "$api_domain/api/v1/book/$book_id/tracks"
        val response = apiRequest.sendReq(url, "GET", null, wlr = wlr)
        if(response.length < 2) return null
        // A TypeToken keeps the element type at runtime; Gson cannot build an ArrayList<Track>
        // from the erased class alone.
        return gson.fromJson(response, object : TypeToken<ArrayList<Track>>() {}.type)
    }

    fun getTrack(track_id: Long, wlr: Boolean = true): Track? {
        val url = "$api_domain/api/v1/track/$track_id"
        val response = apiRequest.sendReq(url, "GET", null, wlr = wlr)
        if(response.length < 2) return null
        return gson.fromJson(response, Track::class.java)
    }

    fun playTrack(track_id: Long, quality: String = "medium", format: String = "mp3", wlr: Boolean = true): TrackStore? {
        // Format and quality are path segments, so the defaults request ".../play/mp3/medium".
        val url = "$api_domain/api/v1/track/$track_id/play/$format/$quality"
        val response = apiRequest.sendReq(url, "GET", null, use_cache = false, wlr = wlr)
        if(response.length < 2) return null
        return gson.fromJson(response, TrackStore::class.java)
    }

    fun searchBooks(terms: String, wlr: Boolean = true): Array<Book>? {
        val url = "$api_domain/api/v1/books/search"
        // Search results are cached with a cache_time of 120, which is set only on this call in
        // this class.
        val response = apiRequest.sendReq(url, "GET", mapOf("terms" to terms), use_cache = true, wlr = wlr, cache_time = 120)
        if(response.length < 2) return null
        // Example: "[]" has length 2, so it passes the check above but fails this one, and an
        // empty result comes back as null rather than an empty array.
        if(response.length > 3) return gson.fromJson(response, object : TypeToken<Array<Book>>() {}.type)
        return null
    }

    fun getBookSize(book_id: Long, wlr: Boolean = true): Long? {
        val sPref = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        // The size is requested at the quality saved in UserSettings under download_quality, or at
        // "medium" if nothing is saved.
        val quality = sPref.getString("download_quality", "medium")
        val url = "$api_domain/api/v1/book/$book_id/size/$quality"
        val response = apiRequest.sendReq(url, "GET", null, use_cache = false, wlr = wlr)
        if(response.length < 2) return null
        // The body must be a bare integer; a reply such as "12.5" or "{}" makes toLong throw
        // NumberFormatException.
        return response.toLong()
    }

    fun getBookUserRating(book_id: Long, wlr: Boolean = true): BookUserRating? {
        val url = "$api_domain/api/v1/book/$book_id/rating/user"
        val response = apiRequest.sendReq(url, "GET", null, use_cache = false, wlr = wlr)
        // The threshold here is five characters, so a reply of "{}" gives null.
        if(response.length < 5) return null
        return gson.fromJson(response, BookUserRating::class.java)
    }

    fun setBookAsListened(book_id: Long, wlr: Boolean = true): Boolean {
        val url = "$api_domain/api/v1/book/$book_id/listened/set"
        // The method returns true whenever sendReq returns, whatever the server answered.
        apiRequest.sendReq(url, "POST", mapOf("book_id" to "0"), use_cache = false, wlr = wlr)
        return true
    }

    fun unsetBookAsListened(book_id: Long, wlr: Boolean = true): Boolean {
        val url = "$api_domain/api/v1/book/$book_id/listened/unset"
        apiRequest.sendReq(url, "POST", mapOf("book_id" to "0"), use_cache = false, wlr = wlr)
        return true
    }

}
