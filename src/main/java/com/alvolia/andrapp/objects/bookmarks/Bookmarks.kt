/*
 * One page of a paged bookmark list; data holds that page's Bookmark entries, compared by array
 * reference in equals.
 */
package com.alvolia.andrapp.objects.bookmarks

data class Bookmarks(
    val total: Long,
    val per_page: Int,
    val current_page: Long,
    val last_page: Long,
    val next_page_url: String?,
    val prev_page_url: String?,
    val from: Long,
    val to: Long,
    val data: Array<Bookmark>
)
