package com.alvolia.andrapp.objects.series

/**
 * origin_cover_uri is null for a series without a cover.
 */
data class SingleSeries(val id: Long, val name: String, val origin_cover_uri: String?)
