package com.alvolia.andrapp

/**
 * Reads the same mMediaController property as updSeekMediaControllerRef1.
 */
internal val BookmarksBookActivity.updSeekMediaControllerRef2 get() = this::mMediaController
