/*
 * Gives module code a bound reference to the activity's mMediaBrowser property.
 */
package com.alvolia.andrapp

internal val BookmarksBookActivity.mediaBrowserRef get() = this::mMediaBrowser
