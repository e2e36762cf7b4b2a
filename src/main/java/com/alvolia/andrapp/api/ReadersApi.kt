/*
 * Fetches reader data from three GET endpoints under api_domain. Each call sends through
 * ApiRequest.sendReq and decodes the reply with one shared Gson. A reply shorter than two
 * characters means no data and yields null.
 */
package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.objects.readers.Reader
import com.alvolia.andrapp.objects.readers.ReaderItem
import com.alvolia.andrapp.objects.readers.Readers
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ReadersApi(private val context: Context) {

    private val gson = Gson()
    private val api_domain = RemoteConfigFB(context).getString("api_domain",  "https://alvolia.com")
    private val apiRequest = ApiRequest(context)

    fun getReaders(args:Map<String,String>?, wlr: Boolean = true):Readers? {
        val url = "$api_domain/api/v1/readers"
        val respStr = apiRequest.sendReq(url, "GET", args, wlr = wlr)
        return if (respStr.length<2) null
        else gson.fromJson(respStr,Readers::class.java)
    }

    fun getReader(reader_id:Long, wlr: Boolean = true):Reader? {
        val url = "$api_domain/api/v1/reader/$reader_id"
        val respStr = apiRequest.sendReq(url, "GET", null, wlr = wlr)
        return if (respStr.length<2) null
        else gson.fromJson(respStr,Reader::class.java)
    }

    fun getReadersList(wlr: Boolean = true): ArrayList<ReaderItem>? {
        val url = "$api_domain/api/v1/readers/list/names"
        val respStr = apiRequest.sendReq(url, "GET", null, true,  true, wlr)
        return if (respStr.length<2) null
        else {
            // Empty-list replies pass the length check above but stop here: "[]" has length 2, so
            // it returns null and callers never get an empty list.
            if (respStr.length>3) {
                // The anonymous TypeToken keeps the ArrayList<ReaderItem> element type, which a
                // plain class literal would lose to erasure.
                val listType = object : TypeToken<ArrayList<ReaderItem>>() {}.type
                gson.fromJson(respStr, listType)
            } else null

        }
    }

}
