/*
 * Carries an optional token and an optional error string, each defaulting to null.
 */
package com.alvolia.andrapp.objects.user

data class JWT (
    val token: String? = null,
    val error: String? = null
)
