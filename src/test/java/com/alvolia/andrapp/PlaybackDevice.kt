package com.alvolia.andrapp

import android.app.PendingIntent
import android.content.Context
import android.media.MediaFormat
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.Process
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The device's part of playback that Robolectric leaves out: an MP3 decoder, and the system's media
 * session service, which hands a MediaController's calls to the session of its token and the
 * session's metadata and state back to its controllers (Robolectric's own session service answers
 * nothing). Both sides run the framework's and the app's own code.
 * Tests use it with @Config(shadows = [PlaybackDevice.SessionService::class, PlaybackDevice.Controller::class])
 * and PlaybackDevice.addMp3Decoder().
 */
object PlaybackDevice {

    /** An MP3 decoder as a device has one: each MPEG audio frame in, its samples out (silent 16-bit PCM). */
    fun addMp3Decoder() {
        MediaCodecUtil.clearDecoderInfoCache()   // ExoPlayer keeps what it found in a static cache
        val name = "device.mp3.decoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)).build()).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(8192, 16384) { input, output ->
            if (input.remaining() >= 4) {
                val h = input.getInt(input.position())
                val samples = if ((h shr 19) and 3 == 3) 1152 else 576
                val channels = if ((h shr 6) and 3 == 3) 1 else 2
                output.put(ByteArray(samples * 2 * channels))
            }
        })
    }

    /** The media session service: sessions are made here instead of in Robolectric's empty stand-in. */
    @Implements(MediaSessionManager::class)
    class SessionService {
        @field:RealObject private lateinit var real: MediaSessionManager
        private lateinit var packageName: String

        @Implementation
        protected fun __constructor__(context: Context) {
            packageName = context.packageName
            ReflectionHelpers.setField(real, "mContext", context)
            ReflectionHelpers.setField(real, "mService", ReflectionHelpers.createDeepProxy(ISessionManager::class.java))
        }

        @Implementation
        protected fun createSession(cb: MediaSession.CallbackStub, tag: String, info: Bundle?): ISession =
            Record(cb, tag, packageName).session
    }

    /** The framework's own MediaController, talking to the session through [Record] (not Robolectric's canned one). */
    @Implements(MediaController::class)
    class Controller

    /** What the service keeps of one session, as MediaSessionRecord does. */
    private class Record(private val cb: ISessionCallback, private val tag: String, private val packageName: String) {
        @Volatile var metadata: MediaMetadata? = null
        @Volatile var state: PlaybackState? = null
        @Volatile var extras: Bundle? = null
        @Volatile var flags = 0L
        @Volatile var launch: PendingIntent? = null
        val listeners = CopyOnWriteArrayList<ISessionControllerCallback>()
        val binder = Binder()
        val controller: ISessionController = proxy(ISessionController::class.java, ::controllerCall)
        val session: ISession = proxy(ISession::class.java, ::sessionCall)

        private fun sessionCall(m: Method, a: Array<Any?>): Any? = when (m.name) {
            "getController" -> controller
            "setMetadata" -> { metadata = a[0] as MediaMetadata?; listeners.forEach { it.onMetadataChanged(metadata) } }
            "setPlaybackState" -> { state = a[0] as PlaybackState?; listeners.forEach { it.onPlaybackStateChanged(state) } }
            "setExtras" -> { extras = a[0] as Bundle?; listeners.forEach { it.onExtrasChanged(extras) } }
            "setFlags" -> flags = (a[0] as Int).toLong()
            "setLaunchPendingIntent" -> launch = a[0] as PendingIntent?
            "sendEvent" -> listeners.forEach { it.onEvent(a[0] as String, a[1] as Bundle?) }
            "destroySession" -> listeners.forEach { it.onSessionDestroyed() }
            else -> none(m)
        }

        private fun controllerCall(m: Method, a: Array<Any?>): Any? = when (m.name) {
            "getMetadata" -> metadata
            "getPlaybackState" -> state
            "getExtras" -> extras
            "getFlags" -> flags
            "getLaunchPendingIntent" -> launch
            "getPackageName" -> packageName
            "getTag" -> tag
            "registerCallback" -> { listeners.addIfAbsent(a[1] as ISessionControllerCallback); Unit }
            "unregisterCallback" -> { listeners.removeIf { it.asBinder() == (a[0] as ISessionControllerCallback).asBinder() }; Unit }
            "sendCommand" -> toSession("onCommand", a)
            "sendCustomAction" -> toSession("onCustomAction", a)
            "skipToQueueItem" -> toSession("onSkipToTrack", a)
            else -> ISessionCallback::class.java.methods.firstOrNull { it.name == "on" + m.name.replaceFirstChar(Char::uppercase) }
                ?.let { toSession(it.name, a) } ?: none(m)
        }

        /** A controller's call (package first) reaches the session's callback with the caller's pid and uid. */
        private fun toSession(name: String, a: Array<Any?>): Any? {
            val m = ISessionCallback::class.java.methods.first { it.name == name }
            return m.invoke(cb, a[0], Process.myPid(), Process.myUid(), *a.copyOfRange(1, a.size))
        }

        private fun none(m: Method): Any? = when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            java.lang.Float.TYPE -> 0f
            else -> null
        }

        private fun <T> proxy(cls: Class<T>, call: (Method, Array<Any?>) -> Any?): T =
            cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { self, m, a ->
                when (m.name) {
                    "asBinder" -> binder
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === a?.get(0)
                    "toString" -> "${cls.simpleName}($tag)"
                    else -> call(m, a ?: arrayOf())
                }
            })
    }
}
