/*
 * Property reference bound to one MediaPlaybackService that stands for its simpleCacheInstance:
 * getOwner, name and getSignature give reflection the property's owner class, name and JVM getter
 * signature, while get and set go straight to the service's property.
 */
package com.alvolia.andrapp.audio

import com.google.android.exoplayer2.upstream.cache.SimpleCache
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SimpleCacheInstanceReference(receiver: MediaPlaybackService)
    : MutablePropertyReference0(receiver) {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MediaPlaybackService::class.java)

    override val name: String get() = "simpleCacheInstance"

    override fun getSignature(): String = "getSimpleCacheInstance()Lcom/google/android/exoplayer2/upstream/cache/SimpleCache;"

    override fun get(): SimpleCache? = (receiver as MediaPlaybackService).simpleCacheInstance
    /**
     * The argument is cast to SimpleCache before it is assigned.
     */
    override fun set(value: Any?) {
        (receiver as MediaPlaybackService).simpleCacheInstance = value as SimpleCache
    }
}
