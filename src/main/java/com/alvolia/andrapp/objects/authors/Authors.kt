package com.alvolia.andrapp.objects.authors

/**
 * Paging fields are Long like Readers; data compares by array reference.
 */
data class Authors(val total: Long, val per_page: Int, val current_page: Long, val last_page: Long, val next_page_url: String?, val prev_page_url: String?, val from: Long, val to: Long, val data: Array<Author>)
