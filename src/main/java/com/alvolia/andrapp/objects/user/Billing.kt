/*
 * Holds a user's billing plan name in several languages, its expiry as a string, and hold and
 * disabled flags.
 */
package com.alvolia.andrapp.objects.user

data class Billing (
    val user_id: Long,
    val name: String,
    val name_ru: String,
    val name_en: String,
    val expire: String,
    val is_hold: Boolean,
    val is_disabled: Boolean,
)
