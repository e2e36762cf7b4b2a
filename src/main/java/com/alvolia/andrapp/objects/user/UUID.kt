/*
 * Wraps a single uuid string in an immutable data class.
 */
package com.alvolia.andrapp.objects.user

data class UUID (
    val uuid: String
)
