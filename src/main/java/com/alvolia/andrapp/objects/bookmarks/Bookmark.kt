package com.alvolia.andrapp.objects.bookmarks

/**
 * position is in seconds within the track. audio_link is the clip played by BookmarkSimplePlayer,
 * share_link the page sent when sharing.
 */
data class Bookmark (
    val id: Long,
    val user_id: Long,
    val book_id: Long,
    val track_id: Long,
    val track_name: String,
    val position: Long,
    val slug: String,
    val title: String,
    val description: String,
    val share_link: String,
    val audio_link: String
)
