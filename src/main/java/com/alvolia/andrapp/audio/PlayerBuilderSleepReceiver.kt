/*
 * Receives a result from the media session and starts the sleep countdown runnable on mHandler
 * when the result code is 1 and no runnable is running yet. It uses the same null check as
 * PlayerBuilderSleepClick.
 */
package com.alvolia.andrapp.audio

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.session.MediaControllerCompat
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PlayerBuilderSleepReceiver(private val builder: PlayerBuilder, private val sleepTimeText: Ref.ObjectRef<*>, private val controller: MediaControllerCompat, handler: Handler) : ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode == 1 && builder.sleepTimerRun == null) {
            builder.sleepTimerRun = builder.sleepTimerFun(sleepTimeText.element as TextView, controller)
            builder.mHandler.post(builder.sleepTimerRun as Runnable)
        }
    }

}
