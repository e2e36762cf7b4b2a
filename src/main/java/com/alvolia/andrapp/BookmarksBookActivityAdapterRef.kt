/*
 * Exposes the activity's adapter as a bound property reference within the module.
 */
package com.alvolia.andrapp

internal val BookmarksBookActivity.adapterRef
    get() = this::adapter
