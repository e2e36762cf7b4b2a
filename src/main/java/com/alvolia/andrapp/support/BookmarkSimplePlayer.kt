/*
 * Shows a modal dialog that plays a shared bookmark's audio clip and lets the user copy the
 * bookmark into their own list or open its book. run loads the bookmark and its book off the UI
 * thread, then either sends the bookmark's owner to their bookmarks screen or builds the dialog
 * with builDialog, wires its views with builPlayer and shows it. builPlayer depends on
 * playerDialog already existing. A string player_state of "stop", "play" or "pause" drives the
 * play button. The seekBarPlayer runnable, reposted every second on mHandler, moves the seek bar
 * along with playback, and SeekChange turns user drags into seeks. The close button and destroy
 * both remove that runnable and release the MediaPlayer.
 */
package com.alvolia.andrapp.support

import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.alvolia.andrapp.BasicActivity
import com.alvolia.andrapp.BookActivity
import com.alvolia.andrapp.BookmarksBookActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.SubsListActivity
import com.alvolia.andrapp.api.BookmarksApi
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.database.models.UserModel
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.utils.BillingOps
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.IOException

class BookmarkSimplePlayer(val mContext: Context) {

    private var isMyBookmark: Boolean = false
    private var mMediaController: MediaControllerCompat? = null

    var book: Book? = null
    var bookmark: Bookmark? = null
    private var user: UserModel? = null
    private lateinit var mHandler: Handler
    private lateinit var progressRun: seekBarPlayer
    private lateinit var player: MediaPlayer
    /**
     * In "stop" there is no player to resume, so the next tap on play builds a new MediaPlayer.
     * "play" and "pause" reuse the existing one.
     */
    var player_state: String = "stop"
    private lateinit var playerDialog: MaterialDialog


    fun run(bookmark_slug: String,
            mc: MediaControllerCompat? = null,
            my_bookmark: Boolean = false,
            custom_start: Boolean = false) {
        // The "allow_bkm_player" flag lets the player open on its own only once. A first call
        // without custom_start reads true, goes on and writes false, and a second such call
        // returns here. Calls with custom_start skip the check and leave the flag unchanged.
        if (!mContext.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getBoolean("allow_bkm_player", true) && !custom_start)
            return
        if (!custom_start)
            mContext.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putBoolean("allow_bkm_player", false).apply()
        isMyBookmark = my_bookmark
        mMediaController = mc
        // The no-argument Handler binds to the calling thread's looper, so run has to be called
        // from a thread with a looper for the progress updates to land there.
        mHandler = Handler()
        progressRun = seekBarPlayer()
        user = UserDBHelper(mContext).read()

        doAsync {
            bookmark = BookmarksApi(mContext).getBySlug(bookmark_slug)
            if (bookmark != null) {
                book = BooksApi(mContext).getBook(bookmark!!.book_id)
            }
            uiThread {
                if (bookmark != null && book != null && user != null) {
                    // When the viewer owns this bookmark and the start is not custom, they go to
                    // their own bookmarks screen instead, with BasicActivity placed beneath it in
                    // the back stack.
                    if (bookmark!!.user_id == user!!.id && !custom_start) {
                        // redirect to user bookmark
                        val builder = TaskStackBuilder.create(mContext)
                        builder.addNextIntent(Intent(mContext, BasicActivity::class.java))
                        val mybook = Intent(mContext, BookmarksBookActivity::class.java)
                        mybook.putExtra("book_id", bookmark!!.book_id)
                        builder.addNextIntent(mybook)
                        builder.startActivities()
                    } else {
                        // builDialog must run first, because builPlayer reads playerDialog.view.
                        builDialog()
                        builPlayer()
                        playerDialog.show()
                    }
                } else {
                    // A missing bookmark, book or local user all lead to the same connection error
                    // dialog.
                    val d = MaterialDialog(mContext)
                    d.message(R.string.connection_error)
                    d.negativeButton(R.string.close_text)
                    d.show()
                }
            }
        }

    }

    fun builDialog() {
        playerDialog = MaterialDialog(mContext)
                .title(text = book!!.title)
                .customView(R.layout.bookmark_simple_player)
                .negativeButton(R.string.close_text) { dlg ->
                    if (this::mHandler.isInitialized && this::progressRun.isInitialized && player_state != "stop")
                        mHandler.removeCallbacks(progressRun)
                    if (this::player.isInitialized)
                        player.release()
                    dlg.cancel()
                }
                .cancelOnTouchOutside(false)
                .cancelable(false)
    }

    fun builPlayer() {
        val v = playerDialog.view
        v.findViewById<TextView>(R.id.bookmark_description).text = bookmark!!.description
        v.findViewById<TextView>(R.id.author_data).text = book!!.author_name
        v.findViewById<TextView>(R.id.book_title).text = bookmark!!.title
        v.findViewById<TextView>(R.id.reader_data).text = book!!.reader_name

        val seekBar = v.findViewById<SeekBar>(R.id.player_progress)
        // The seek bar stays disabled until the clip is prepared, so its max is set from the
        // duration before any drag.
        seekBar.progress = 0
        seekBar.setOnSeekBarChangeListener(SeekChange())
        seekBar.isEnabled = false

        v.findViewById<ImageView>(R.id.play_pause).setOnClickListener {
            when(player_state) {
                "stop" -> {
                    // Pauses the app's media session if it is playing, so the two streams do not
                    // overlap.
                    if (mMediaController != null) {
                        if (mMediaController!!.playbackState != null) {
                            val state = mMediaController!!.playbackState
                            if (state.state == PlaybackStateCompat.STATE_PLAYING)
                                mMediaController!!.transportControls.pause()
                        }
                    }

                    // A previous player, for example one that finished, is released before the new
                    // one replaces it.
                    if (this::player.isInitialized)
                        player.release()
                    val mp = MediaPlayer()
                    player = mp
                    // On completion, the "stop" state makes the next tap build a fresh player. A
                    // failed load also ends here, after the error listener returns false.
                    mp.setOnCompletionListener {
                        mHandler.removeCallbacks(progressRun)
                        v.findViewById<ImageView>(R.id.play_pause).setImageResource(R.drawable.ic_play)
                        player_state = "stop"
                        var sb = v.findViewById<SeekBar>(R.id.player_progress)
                        sb.progress = 0
                        sb.isEnabled = false
                    }
                    mp.setOnErrorListener { _, _, _ ->
                        Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT).show()
                        false
                    }
                    // The clip loads off the UI thread and starts once it is prepared.
                    mp.setOnPreparedListener {
                        mp.start()
                        v.findViewById<ImageView>(R.id.play_pause).setImageResource(R.drawable.ic_pause)
                        player_state = "play"
                        mHandler.post(progressRun)
                        var sb = v.findViewById<SeekBar>(R.id.player_progress)
                        // Both max and progress are in whole seconds. A duration of 95,400 ms
                        // gives a max of 95.
                        sb.max = player.duration / 1000
                        sb.isEnabled = true
                    }
                    // If setDataSource throws, only a toast is shown and the state stays "stop",
                    // so the next tap tries again with a new player.
                    try {
                        mp.setDataSource(bookmark!!.audio_link)
                        mp.prepareAsync()
                    } catch (e: IOException) {
                        Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT).show()
                    }
                }
                "play" -> {
                    // Pausing leaves the progress runnable posted. It simply stops updating while
                    // the player is not playing.
                    if (this::player.isInitialized) {
                        player.pause()
                        v.findViewById<ImageView>(R.id.play_pause).setImageResource(R.drawable.ic_play)
                        player_state = "pause"
                    }
                    var sb = v.findViewById<SeekBar>(R.id.player_progress)
                    // Dragging is blocked while paused. SeekChange would also ignore drags,
                    // because the player is not playing.
                    sb.isEnabled = false
                }
                "pause" -> {
                    if (this::player.isInitialized) {
                        player.start()
                        v.findViewById<ImageView>(R.id.play_pause).setImageResource(R.drawable.ic_pause)
                        player_state = "play"
                    }
                    var sb = v.findViewById<SeekBar>(R.id.player_progress)
                    sb.isEnabled = true
                }
            }
        }

        if (isMyBookmark)
            v.findViewById<Button>(R.id.add_in_my_bookmarks).visibility = View.GONE

        v.findViewById<Button>(R.id.add_in_my_bookmarks).setOnClickListener {
            // When BillingOps(mContext).check() returns false, saving is capped by the stored
            // count in "AppStates". A count of 5 or more (5 >= 5) shows a subscription prompt
            // instead and returns before saving.
            if (!BillingOps(mContext).check()) {
                val min_bookmarks = 5
                val count_bookmarks = mContext.getSharedPreferences("AppStates", Context.MODE_PRIVATE).getInt("user_bookmarks_count", 0)
                if (count_bookmarks >= min_bookmarks) {
                    val dialog = MaterialDialog(mContext)
                    dialog.message(R.string.bookmark_subs_message)
                    dialog.negativeButton(R.string.close_text)
                    dialog.positiveButton(R.string.profile_subscriptions) {
                        // destroy runs before the new activity starts, so the audio and the dialog
                        // do not stay behind.
                        destroy()
                        mContext.startActivity(Intent(dialog.context, SubsListActivity::class.java))
                        it.cancel()
                    }
                    dialog.show()

                    return@setOnClickListener
                }
            }

            v.doAsync {
                var add_bmk = BookmarksApi(mContext)
                // The saved copy reuses this bookmark's title, description, book, track and
                // position.
                add_bmk.add(bookmark!!.title,
                        bookmark!!.description,
                        bookmark!!.book_id,
                        bookmark!!.track_id,
                        bookmark!!.position)

                uiThread {
                    Toast.makeText(mContext, R.string.bookmark_added, Toast.LENGTH_SHORT).show()
                    // Deletes the whole okhttp folder under the cache directory before the
                    // bookmarks screen opens, so nothing stored there earlier is reused.
                    var cacheDirectory = File("${mContext.cacheDir}/okhttp")
                    cacheDirectory.deleteRecursively()
                    destroy()
                    val mybook = Intent(mContext, BookmarksBookActivity::class.java)
                    mybook.putExtra("book_id", bookmark!!.book_id)
                    mContext.startActivity(mybook)
                }
            }
        }

        // Opening the book also tears down the player and the dialog first.
        v.findViewById<Button>(R.id.open_book).setOnClickListener {
            destroy()
            var b_open = Intent(mContext, BookActivity::class.java)
            b_open.putExtra("book_id", bookmark!!.book_id)
            mContext.startActivity(b_open)
        }
    }

    /**
     * Each step checks that its field is initialized, so destroy also works when the dialog or
     * player was never built. The dialog is cancelled only if it is still showing.
     */
    fun destroy() {
        if (this::mHandler.isInitialized && this::progressRun.isInitialized && player_state != "stop")
            mHandler.removeCallbacks(progressRun)
        if (this::player.isInitialized) {
            player.release()
        }

        if (this::playerDialog.isInitialized) {
            if (playerDialog.isShowing)
                playerDialog.cancel()
        }
    }


    /**
     * Reposts itself every 1000 ms whether or not audio is playing, so it keeps running until
     * removeCallbacks is called on mHandler.
     */
    inner class seekBarPlayer : Runnable {

        override fun run() {
            if (this@BookmarkSimplePlayer::player.isInitialized && player.isPlaying) {
                var s = playerDialog.view.findViewById<SeekBar>(R.id.player_progress)
                // A position of 42,750 ms sets progress to 42.
                s.progress = player.currentPosition / 1000 //in seconds
            }
            mHandler.postDelayed(this, 1000)
        }
    }


    inner class SeekChange : SeekBar.OnSeekBarChangeListener {

        /**
         * Only drags made by the user while playing cause a seek. The progress values that
         * seekBarPlayer sets arrive with fromUser false, so they never seek back. Dragging to 30
         * calls seekTo(30000).
         */
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (this@BookmarkSimplePlayer::player.isInitialized && player.isPlaying && fromUser)
                player.seekTo(progress * 1000)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

}
