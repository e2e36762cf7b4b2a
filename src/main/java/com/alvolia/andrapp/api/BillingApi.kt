/*
 * Fetches the current user's subscription from the server and parses it into a Billing with Gson.
 */
package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.objects.user.Billing
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson

class BillingApi(private val context: Context) {

    private val gson = Gson()
    private val api_domain = RemoteConfigFB(context).getString("api_domain", "https://audiobooks.example")
    private val apiRequest = ApiRequest(context)

    /**
     * The user's current subscription. A reply shorter than 2 characters, including the
     * maintenance "0", gives null.
     */
    fun get(use_cache: Boolean = true, wlr: Boolean = true): Billing? {
        val url = "$api_domain/api/v1/me/subscription"
        // wlr is passed by name because the next positional slot after use_cache is short_cache.
        val response = apiRequest.sendReq(url, "GET", null, use_cache, wlr = wlr)
        if(response.length < 2) return null
        return gson.fromJson(response, Billing::class.java)
    }
}
