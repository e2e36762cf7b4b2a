/*
 * Shows the speed reported back by the media session. On result code 1 with data, the "speed"
 * float is written to the label with an "x" appended, so 1.0f shows "1.0x".
 */
package com.alvolia.andrapp.audio

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PlayerBuilderSpeedReceiver(private val builder: PlayerBuilder, private val playedSpeedText: Ref.ObjectRef<*>,handler: Handler) : ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode == 1 && resultData != null) {
            (playedSpeedText.element as TextView).text = resultData.getFloat("speed").toString() + "x"
        }
    }

}
