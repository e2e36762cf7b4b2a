/*
 * Holds a user's profile fields, with timestamps kept as strings and two nullable fields.
 */
package com.alvolia.andrapp.objects.user

data class User (
    val id: Long,
    val name: String,
    val full_name: String,
    val email: String,
    val photo: String,
    val sync_state: String,
    val created_at: String,
    val updated_at: String,
    val email_notify: Boolean?,
    val ref_code: String,
    val must_listen_list: Array<Long>?
)
