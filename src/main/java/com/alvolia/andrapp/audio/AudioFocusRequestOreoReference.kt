/*
 * Property reference bound to one MediaPlaybackService that stands for its audioFocusRequestOreo:
 * getOwner, name and getSignature describe the property to Kotlin reflection, while get and set
 * read and write it on the bound service.
 */
package com.alvolia.andrapp.audio

import android.media.AudioFocusRequest
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class AudioFocusRequestOreoReference(receiver: MediaPlaybackService)
    : MutablePropertyReference0(receiver) {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MediaPlaybackService::class.java)

    override val name: String get() = "audioFocusRequestOreo"

    override fun getSignature(): String = "getAudioFocusRequestOreo()Landroid/media/AudioFocusRequest;"

    /**
     * Returns whatever the service currently holds, which may be null.
     */
    override fun get(): AudioFocusRequest? = (receiver as MediaPlaybackService).audioFocusRequestOreo
    override fun set(value: Any?) {
        (receiver as MediaPlaybackService).audioFocusRequestOreo = value as AudioFocusRequest
    }
}
