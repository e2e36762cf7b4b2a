/*
 * Exposes BookActivity's mMediaController as a bound, mutable Kotlin property reference: get and
 * set cast the stored receiver back to BookActivity and read or write the field directly.
 */
package com.alvolia.andrapp

import android.support.v4.media.session.MediaControllerCompat

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MediaControllerReference(activity: BookActivity) : MutablePropertyReference0(activity){
    override fun get(): Any? {
        return (receiver as BookActivity).mMediaController
    }

    override fun set(value: Any?) {
        (receiver as BookActivity).mMediaController = value as MediaControllerCompat?
    }

    override val name: String
        get() = "mMediaController"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BookActivity::class.java)
    }

    override fun getSignature(): String {
        // JVM descriptor of the getter, taking no arguments and returning MediaControllerCompat,
        // matching the name and owner above.
        return "getMMediaController()Landroid/support/v4/media/session/MediaControllerCompat;"
    }
}
