/*
 * Holds one page of Genre records with paging counts, where either neighbouring page link may be
 * null.
 */
package com.alvolia.andrapp.objects.genres

data class Genres(val total: Long, val per_page: Int, val current_page: Int, val last_page: Int, val next_page_url: String?
                  , val prev_page_url: String?, val from: Int, val to: Int, val data : Array<Genre>)
