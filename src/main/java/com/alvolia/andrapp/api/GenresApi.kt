/*
 * Reads genres from the remote API with caching on. It fetches the genre list in two JSON shapes,
 * and single genres by id.
 */
package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.objects.genres.Genre
import com.alvolia.andrapp.objects.genres.Genres
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class GenresApi(private val context: Context) {

    private val gson = Gson()
    private val api_domain = RemoteConfigFB(context).getString("api_domain", "https://audiobooks.example")
    private val apiRequest = ApiRequest(context)

    fun getGenres(args: Map<String, String>? = null, wlr: Boolean = true): ArrayList<Genre>? {
        val url = "$api_domain/api/v1/genres"
        // This call uses the same URL and args as getGenresWithPaginate but parses the reply as a
        // bare JSON array. The caller must choose the method whose shape matches the server's
        // reply for those args, because Gson throws on a mismatch.
        val response = apiRequest.sendReq(url, "GET", args, use_cache = true, short_cache = true, wlr = wlr)
        if(response.length < 2) return null
        return gson.fromJson(response, object : TypeToken<ArrayList<Genre>>() {}.type)
    }

    fun getGenresWithPaginate(args: Map<String, String>? = null, wlr: Boolean = true): Genres? {
        val url = "$api_domain/api/v1/genres"
        val response = apiRequest.sendReq(url, "GET", args, use_cache = true, short_cache = true, wlr = wlr)
        if(response.length < 2) return null
        return gson.fromJson(response, Genres::class.java)
    }

    fun get(id: Long, wlr: Boolean = true): Genre? {
        val url = "$api_domain/api/v1/genre/$id"
        val response = apiRequest.sendReq(url, "GET", null, use_cache = true, wlr = wlr)
        // A single genre needs at least five characters, while the list calls above accept two. So
        // "{}" gives null here, but "[]" is parsed there.
        if(response.length < 5) return null
        return gson.fromJson(response, Genre::class.java)
    }
}
