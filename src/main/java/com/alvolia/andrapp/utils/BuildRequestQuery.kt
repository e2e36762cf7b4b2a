package com.alvolia.andrapp.utils

import java.net.URLEncoder

object BuildRequestQuery {
    /**
     * Appended straight to a GET url, so it starts with "?". An empty map gives "".
     */
    fun buildQueryString(args: Map<String, String>): String {
        if (args.isEmpty()) return ""
        return "?" + buildQueryPost(args)
    }

    /**
     * The x-www-form-urlencoded body: keys and values are UTF-8 encoded, pairs joined by "&".
     */
    fun buildQueryPost(args: Map<String, String>): String {
        return args.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
    }
}
