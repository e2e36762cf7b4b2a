/*
 * Fetches author data from the server and parses it with Gson: the authors list with
 * caller-supplied query args, one author by id, and a list of author names. Each call builds a URL
 * on api_domain and sends a GET through ApiRequest.sendReq; offline, failed and maintenance
 * replies come back as null.
 */
package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.objects.authors.Author
import com.alvolia.andrapp.objects.authors.AuthorItem
import com.alvolia.andrapp.objects.authors.Authors
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The JSON reply is parsed by Gson. A reply shorter than 2 characters counts as no data, and the
 * method returns null.
 */
class AuthorsApi(private val context: Context) {

    private val gson = Gson()
    /**
     * Read from remote config when the object is built, falling back to a fixed domain.
     */
    private val api_domain = RemoteConfigFB(context).getString("api_domain",  "https://alvolia.com")
    private val apiRequest = ApiRequest(context)

    fun getAuthors(args:Map<String,String>?, wlr: Boolean = true):Authors? {
        val url = "$api_domain/api/v1/authors"
        val respStr = apiRequest.sendReq(url, "GET", args, wlr = wlr)
        // The maintenance reply "0" has length 1, so it gives null just like the "" of a failed
        // request.
        return if (respStr.length<2) null
        else gson.fromJson(respStr,Authors::class.java)
    }

    fun getAuthor(author_id:Long, wlr: Boolean = true):Author? {
        val url = "$api_domain/api/v1/author/$author_id"
        val respStr = apiRequest.sendReq(url, "GET", null, wlr = wlr)
        return if (respStr.length<2) null
        else gson.fromJson(respStr,Author::class.java)
    }

    fun getAuthorsList(wlr: Boolean = true): ArrayList<AuthorItem>? {
        val url = "$api_domain/api/v1/authors/list/names"
        val respStr = apiRequest.sendReq(url, "GET", null, true,  true, wlr)
        return if (respStr.length<2) null
        else {
            // As in ReadersApi, "[]" and other bodies of up to 3 characters give null.
            if (respStr.length>3) {
                val listType = object : TypeToken<ArrayList<AuthorItem>>() {}.type
                gson.fromJson(respStr, listType)
            } else null

        }
    }

}
