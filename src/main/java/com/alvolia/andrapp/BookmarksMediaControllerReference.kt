/*
 * A mutable Kotlin property reference bound to one BookmarksBookActivity. get and set read and
 * write that activity's mMediaController field, while name, owner and signature describe it as
 * that property of BookmarksBookActivity.
 */
package com.alvolia.andrapp

import android.support.v4.media.session.MediaControllerCompat
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class BookmarksMediaControllerReference(activity: BookmarksBookActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as BookmarksBookActivity).mMediaController
    }

    /**
     * The value is cast, so anything other than a MediaControllerCompat or null throws
     * ClassCastException.
     */
    override fun set(`value`: Any?) {
        (receiver as BookmarksBookActivity).mMediaController = value as MediaControllerCompat?
    }

    override val name: String
        get() = "mMediaController"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BookmarksBookActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMMediaController()Landroid/support/v4/media/session/MediaControllerCompat;"
    }
}
