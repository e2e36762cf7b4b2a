/*
 * Exposes the activity's mMediaBrowser field as a mutable property reference bound to that
 * activity.
 */
package com.alvolia.andrapp

import android.support.v4.media.MediaBrowserCompat
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BookActivityMediaBrowserRef(bookActivity: BookActivity) : MutablePropertyReference0Impl(bookActivity, BookActivity::class.java, "mMediaBrowser", "getMMediaBrowser()Landroid/support/v4/media/MediaBrowserCompat;", 0) {
    override fun get(): Any? {
        return (receiver as BookActivity).mMediaBrowser
    }

    /**
     * The argument is cast to MediaBrowserCompat, so null or any other type throws.
     */
    override fun set(value: Any?) {
        (receiver as BookActivity).mMediaBrowser = (value as MediaBrowserCompat)
    }

}
