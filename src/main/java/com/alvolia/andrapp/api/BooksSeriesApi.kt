/*
 * Fetches book series data: the list of all series, one series, and the books in a series. Each is
 * a GET under the configured domain whose reply Gson parses. A reply shorter than five characters,
 * such as "{}" or "[]", gives null.
 */
package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.objects.books.Books
import com.alvolia.andrapp.objects.series.Series
import com.alvolia.andrapp.objects.series.SingleSeries
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson

class BooksSeriesApi(private val context: Context) {

    private val gson = Gson()
    private val api_domain = RemoteConfigFB(context).getString("api_domain", "https://audiobooks.example")
    private val apiRequest = ApiRequest(context)

    fun getAllSeries(args: Map<String, String>, wlr: Boolean = true): Series? {
        val url = "$api_domain/api/v1/book-series"
        val response = apiRequest.sendReq(url, "GET", args, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Series::class.java)
    }

    fun getSeries(series_id: Long, wlr: Boolean = true): SingleSeries? {
        val url = "$api_domain/api/v1/book-series/$series_id"
        val response = apiRequest.sendReq(url, "GET", null, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, SingleSeries::class.java)
    }

    /**
     * This returns the same Books type as BooksApi.getBooks, so one model serves both book lists.
     */
    fun getSeriesBooks(series_id: Long, args: Map<String, String>, wlr: Boolean = true): Books? {
        val url = "$api_domain/api/v1/book-series/$series_id/books"
        val response = apiRequest.sendReq(url, "GET", args, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Books::class.java)
    }

}
