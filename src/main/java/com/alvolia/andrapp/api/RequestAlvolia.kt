/*
 * Describes one call: target, verb, parameters and caching flags.
 */
package com.alvolia.andrapp.api

data class RequestAlvolia(
        val url: String,
        val method: String,
        val args: Map<String, String>?,
        val use_cache: Boolean = true,
        val get_resp: Boolean = true,
)
