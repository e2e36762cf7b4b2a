/*
 * One page of series; unlike Authors and Bookmarks, its page numbers and from/to are Int.
 */
package com.alvolia.andrapp.objects.series

data class Series(
    val total: Long,
    val per_page: Int,
    val current_page: Int,
    val last_page: Int,
    val next_page_url: String?,
    val prev_page_url: String?,
    val from: Int,
    val to: Int,
    val data: Array<SingleSeries>
)
