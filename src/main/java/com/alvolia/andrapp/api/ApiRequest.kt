package com.alvolia.andrapp.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.alvolia.andrapp.R
import java.net.URL

/**
 * The callers' entry to the server. Each call builds a RequestAlvolia and hands it to
 * RequestProcessing, which does the HTTP work, the JWT renewal and the login redirect.
 */
class ApiRequest(private val context: Context) {

    /**
     * Returns the response body. No network, a failed request or a status other than 200/201
     * gives "", so callers testing the length see no data; server maintenance gives "0".
     * short_cache, need_jwt and cache_time are taken as the callers pass them, but RequestProcessing
     * has no such settings: its cache keeps GET answers as long as the server's headers allow.
     */
    fun sendReq(url: String,
                method: String,
                args: Map<String, String>?,
                use_cache: Boolean = true,
                short_cache: Boolean = false,
                wlr: Boolean = true,
                need_jwt: Boolean = false,
                cache_time: Int = 0
    ): String {
        val response = RequestProcessing(context)
                .set(RequestAlvolia(url, method, args, use_cache), withLoginRedirect = wlr)
                .send()
        return response?.get("response") ?: ""
    }

    /**
     * Loads an image by url. Network errors (timeout, unknown host, refused connection) are
     * thrown to the caller; an answer that is not an image gives null.
     */
    fun getImgBitmap(url: String): Bitmap? {
        val connection = URL(url).openConnection()
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.setRequestProperty("X-Client-Alvolia", context.getString(R.string.devheader) + "-" + context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        return connection.getInputStream().use { BitmapFactory.decodeStream(it) }
    }
}
