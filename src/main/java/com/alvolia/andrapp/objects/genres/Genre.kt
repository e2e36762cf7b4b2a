/*
 * Holds one genre record with its display color, an optional cover and timestamps.
 */
package com.alvolia.andrapp.objects.genres

data class Genre(val id: Long, val name: String, val hex_color: String, val cover: String?, val created_at: String, val updated_at: String, val cover_uri: String, val origin_cover_uri: String)
