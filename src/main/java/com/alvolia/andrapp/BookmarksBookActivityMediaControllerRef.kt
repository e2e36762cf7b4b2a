/*
 * Gives module code a bound reference to the activity's mMediaController property.
 */
package com.alvolia.andrapp

internal val BookmarksBookActivity.mediaControllerRef get() = this::mMediaController
