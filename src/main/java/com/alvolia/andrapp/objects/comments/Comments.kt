/*
 * Holds one page of comments together with its paging counters.
 */
package com.alvolia.andrapp.objects.comments

/**
 * Either page URL may be null, and the generated equals compares data by array reference, not by
 * its contents.
 */
data class Comments(
    val total: Long,
    val per_page: Int,
    val current_page: Int,
    val last_page: Int,
    val next_page_url: String?,
    val prev_page_url: String?,
    val from: Int,
    val to: Int,
    val data: Array<Comment>
)
