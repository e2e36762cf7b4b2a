/*
 * Immutable start-up message with flags and URL and label for an optional action button.
 */
package com.alvolia.andrapp.objects.system

data class StartMessage (
    val id: Long,
    val message: String,
    val enable_action_btn: Boolean,
    val action_btn_url: String,
    val action_btn_text: String,
    val show_on_every_start: Boolean,
)
