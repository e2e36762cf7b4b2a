/*
 * Holds one reader's profile with bio, photo, rating, book count, verification flag and
 * timestamps.
 */
package com.alvolia.andrapp.objects.readers

data class Reader(val id: Long, val name: String, val bio: String, val photo: String, val rating: Double, val books_count: Long, val created_at: String, val updated_at: String, val verified: Boolean)
