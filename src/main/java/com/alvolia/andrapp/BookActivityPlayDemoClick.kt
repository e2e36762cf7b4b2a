/*
 * Toggles the book's audio sample. When idle, it creates a MediaPlayer for the sample file and
 * prepares it asynchronously; the prepared, completion and error listeners update the button and
 * isDemoPlaying. When playing, it stops and releases the player.
 */
package com.alvolia.andrapp

import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.widget.Toast
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.alvolia.andrapp.support.RemoteConfigFB
import com.alvolia.andrapp.utils.NetworkConn

internal class BookActivityPlayDemoClick(val activity: BookActivity, val playDemoBtn: CircularProgressButton) : View.OnClickListener {
    override fun onClick(it: View?) {
        // Starting a sample needs a network connection but stopping one does not, so this check
        // applies only when nothing is playing.
        if (!activity.isDemoPlaying && !NetworkConn.isNetworkConnected(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show()
            return
        }
        if (!activity.isDemoPlaying) {
            activity.demoPlayer = MediaPlayer()
            activity.demoPlayer.apply {
                this.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }.also {
                playDemoBtn.setBackgroundResource(R.drawable.btn_demo_processed)
                playDemoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                playDemoBtn.startAnimation()
                playDemoBtn.startAnimation()
                // The address is the remote-config "api_domain" value, or the built-in default,
                // followed by /storage/audio/samples/<book_id>.mp3.
                it.setDataSource(RemoteConfigFB(activity).getString("api_domain", "https://audiobooks.example") + "/storage/audio/samples/" + activity.book_id + ".mp3")
                it.setOnPreparedListener(BookActivityPlayDemoPrepared(this))
                it.prepareAsync()
                it.setOnCompletionListener(BookActivityPlayDemoCompletion(this))
                it.setOnErrorListener(BookActivityPlayDemoError(this))
            }
        }
        // isDemoPlaying becomes true only in the prepared callback, after onClick returns, so a
        // click that has just started preparation never reaches this stop branch.
        if (activity.isDemoPlaying) {
            activity.demoPlayer.stop()
            activity.demoPlayer.release()
            playDemoBtn.setCompoundDrawablesWithIntrinsicBounds(activity.getDrawable(R.drawable.ic_play_arrow_white), null, null, null)
            playDemoBtn.setBackgroundResource(R.drawable.btn_demo_shape)
            activity.isDemoPlaying = false
        }
    }

}
