package com.alvolia.andrapp.objects.user

/**
 * updated_at is kept as the server's "yyyy-MM-dd HH:mm:ss" string; position is in seconds.
 */
data class UserSavedPosition (
    val id: Long,
    val user_id: Long,
    val book_id: Long,
    val track_id: Long,
    val position: Int,
    val created_at: String,
    val updated_at: String,
    val listen_tracks_time: Long
)
