/*
 * Immutable record of one stored file of a track, with its download link and the link's expiry
 * time.
 */
package com.alvolia.andrapp.objects.books

/**
 * Only next_id, prev_id and sha256 may be null, and all timestamps are kept as plain strings.
 */
data class TrackStore(
    val id: Long,
    val track_id: Long,
    val format: String,
    val bitrate: Int,
    val path: String,
    val created_at: String,
    val updated_at: String,
    val next_id: Long?,
    val prev_id: Long?,
    val download_url: String,
    val link_expire_time: String,
    val size: Long,
    val sha256: String?
)
