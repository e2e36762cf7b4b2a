/*
 * Immutable record of one comment, with its author fields and a censorship flag.
 */
package com.alvolia.andrapp.objects.comments

/**
 * Author details are an untyped string-to-string map, and the times stay as strings.
 */
data class Comment (
    val id: Long,
    val user_id: Long,
    val comment_to: Long,
    val comment: String,
    val parent_id: Long,
    val comment_type: Int,
    val created_at: String,
    val updated_at: String,
    val is_have_childs: Boolean,
    val comment_type_slug: String,
    val comment_author: Map<String, String>,
    val censored: Boolean
)
