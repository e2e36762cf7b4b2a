/*
 * Holds one page of Reader records with Long paging counts.
 */
package com.alvolia.andrapp.objects.readers

/**
 * Because data is an Array, the generated equals compares it by reference, not contents.
 */
data class Readers(val total: Long, val per_page: Int, val current_page: Long, val last_page: Long, val next_page_url: String?, val prev_page_url: String?, val from: Long, val to: Long, val data: Array<Reader>)
