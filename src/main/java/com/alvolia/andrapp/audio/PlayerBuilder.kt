/*
 * Drives the sliding-up player panel from a MediaControllerCompat: actionPlay, actionPause and
 * actionStop are called as playback changes, and each rewrites the toolbar strip and the large
 * player's icons, texts and click listeners, while updSeekBar pushes the current position into
 * both seek bars. Two flags coordinate these calls: played stops a repeated actionPlay from
 * rebuilding the panel, and stopped turns updSeekBar into a no-op. The first actionPlay that finds
 * metadata sets the lateinit mediaController and longOps, which the seek listener, the track
 * buttons and bookmarkClicked read later, so that call must come first. A sleep-timer countdown
 * runs as a self-reposting sleepTimerFun on mHandler, and actionStop removes it.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.R
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import com.alvolia.andrapp.support.BookmarkSimplePlayer
import com.alvolia.andrapp.utils.SecondsToTime
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import jp.wasabeef.blurry.Blurry
import kotlin.jvm.internal.Ref

class PlayerBuilder {

    /**
     * A no-argument Handler binds to the looper of the thread that creates this builder. It runs
     * the sleep-timer ticks and is handed to the command-result receivers.
     */
    internal var mHandler: Handler = Handler()
    /**
     * The countdown runnable currently posted, or null when none runs. actionStop removes its
     * pending tick and clears it.
     */
    var sleepTimerRun: sleepTimerFun? = null
    /**
     * Remaining sleep-timer seconds; each sleepTimerFun tick subtracts one and shows it through
     * secsToTime.
     */
    var sleepTimerTime = 0
    /**
     * Tick counter for sleepTimerFun. It starts at -1, so the first tick asks the service for the
     * time, and it asks again when the counter reads 10.
     */
    var sleepTimerUpdateCounter: Int = -1
    var bookmarksList: MaterialDialog? = null
    /**
     * Assigned only inside actionPlay when metadata is present; reading it earlier throws because
     * it is lateinit.
     */
    internal lateinit var mediaController: MediaControllerCompat

    /**
     * True until a successful actionPlay or an actionPause, and true again after actionStop;
     * updSeekBar does nothing while it is set.
     */
    private var stopped = true
    /**
     * True once actionPlay has run, so later play notifications skip the rebuild. Pause, stop, a
     * user seek, resetPlayed or change_played clear it.
     */
    private var played = false
    /**
     * Spinner shown when a skip or seek starts; each rebuild in actionPlay hides it again.
     */
    internal lateinit var longOps: ProgressBar

    /**
     * Makes the next actionPlay rebuild the panel even if it already ran.
     */
    fun resetPlayed() {
        played = false
    }

    /**
     * change_played, when not null, replaces played before the check. Passing false forces a
     * rebuild; passing true suppresses it.
     */
    fun actionPlay(
            context: Context,
            slide: SlidingUpPanelLayout,
            controller: MediaControllerCompat,
            change_played: Boolean? = null
    ) {
        // If the session has not delivered metadata yet, this blocks the calling thread for 700 ms
        // to give it time. If metadata is still null, nothing is built.
        if (controller.metadata == null) {
            SystemClock.sleep(700)
        }
        change_played?.let {
            played = it
        }
        if (!played) {
            if (controller.metadata != null) {
                mediaController = controller
                stopped = false
                slide.visibility = View.VISIBLE
                val mediaMetadata = controller.metadata
                CoverViewSutup(context, slide, mediaMetadata)
                val playerToolbar: RelativeLayout = slide.findViewById(R.id.playerToolbar)
                val playerBig: LinearLayout = slide.findViewById(R.id.playerBig)

                val playBarPlayPause: ImageButton = playerToolbar.findViewById(R.id.playerBar_play_pause)

                val backArrowBtn: ImageButton = playerBig.findViewById(R.id.backArrow)
                // Fetched before the listeners below are attached, so their isInitialized checks
                // pass.
                longOps = playerBig.findViewById(R.id.longOpsBarBigPlayer)
                longOps.visibility = View.GONE

                playerBig.setOnClickListener(ActionPlayClickNoOp)

                val playerBigPlayPause: ImageButton = playerBig.findViewById(R.id.playerBig_play_pause)
                val playerBigTrackPrev: ImageButton = playerBig.findViewById(R.id.playerBig_track_prev)
                val playerBigTrackRew: ImageButton = playerBig.findViewById(R.id.playerBig_track_rew)
                val playerBigTrackFf: ImageButton = playerBig.findViewById(R.id.playerBig_track_ff)
                val playerBigTrackNext: ImageButton = playerBig.findViewById(R.id.playerBig_track_next)

                val playerBigProgress: SeekBar = playerBig.findViewById(R.id.playerBig_progress)
                val playerBarProgress: SeekBar = playerToolbar.findViewById(R.id.playerBar_progress)

                // Action Buttons
                playBarPlayPause.setImageResource(R.drawable.baseline_pause_24)
                playBarPlayPause.contentDescription = context.getString(R.string.player_btn_pause)
                playerBigPlayPause.setImageResource(R.drawable.ic_pause)
                playerBigPlayPause.contentDescription = context.getString(R.string.player_btn_pause)

                setupToolbar(playerToolbar, controller.metadata)
                setupBig(context, playerBig, controller)

                // The play-state buttons get pause listeners here, and actionPause swaps in play
                // listeners. Each state change therefore rewires the same views.
                backArrowBtn.setOnClickListener(ActionPlayCollapseClick(slide))
                playBarPlayPause.setOnClickListener(PauseClick(controller))
                playerBigPlayPause.setOnClickListener(PauseClick(controller))
                // In play mode, previous and next show the spinner before skipping. It stays
                // visible until a later rebuild hides it.
                playerBigTrackPrev.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (this@PlayerBuilder::longOps.isInitialized) {
                            longOps.visibility = View.VISIBLE
                        }
                        controller.transportControls.skipToPrevious()
                    }
                })
                playerBigTrackRew.setOnClickListener(RewindClick(controller))
                playerBigTrackFf.setOnClickListener(FastForwardClick(controller))
                playerBigTrackNext.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (this@PlayerBuilder::longOps.isInitialized) {
                            longOps.visibility = View.VISIBLE
                        }
                        controller.transportControls.skipToNext()
                    }
                })

                // Only the large bar accepts user seeks; the toolbar bar is display-only and is
                // fed by updSeekBar.
                playerBigProgress.setOnSeekBarChangeListener(seekShange())

                // Restores the bar height, since actionStop shrinks the panel to player_bar_hide.
                slide.panelHeight = context.resources.getDimension(R.dimen.player_bar_height).toInt()

                // An anchored or hidden panel is forced down to the collapsed strip. An expanded
                // panel is left as it is.
                if (slide.panelState == SlidingUpPanelLayout.PanelState.ANCHORED || slide.panelState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    slide.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                    playerToolbar.visibility = View.VISIBLE
                }
                // Compared by enum name; this also catches the state just set above.
                if (slide.panelState.name == "COLLAPSED") {
                    playerToolbar.visibility = View.VISIBLE
                }
            }
            // Set even when metadata stayed null. In that case a later call builds nothing until
            // played is cleared again.
            played = true
        }
    }

    /**
     * Shows play icons, rewires the buttons to PlayClick and the skip and seek-step listeners, and
     * clears played so the next actionPlay rebuilds. Leaving stopped false keeps updSeekBar
     * updating while paused.
     */
    fun actionPause(context: Context, slide: SlidingUpPanelLayout, controller: MediaControllerCompat) {
        stopped = false
        played = false
        val playerToolbar: RelativeLayout = slide.findViewById(R.id.playerToolbar)
        val playerBig: LinearLayout = slide.findViewById(R.id.playerBig)
        val playBarPlayPause: ImageButton = playerToolbar.findViewById(R.id.playerBar_play_pause)
        val playerBigPlayPause: ImageButton = playerBig.findViewById(R.id.playerBig_play_pause)
        val playerBigTrackPrev: ImageButton = playerBig.findViewById(R.id.playerBig_track_prev)
        val playerBigTrackRew: ImageButton = playerBig.findViewById(R.id.playerBig_track_rew)
        val playerBigTrackFf: ImageButton = playerBig.findViewById(R.id.playerBig_track_ff)
        val playerBigTrackNext: ImageButton = playerBig.findViewById(R.id.playerBig_track_next)

        playBarPlayPause.setImageResource(R.drawable.baseline_play_arrow_24)
        playBarPlayPause.contentDescription = context.getString(R.string.player_btn_play)
        playerBigPlayPause.setImageResource(R.drawable.ic_play)
        playerBigPlayPause.contentDescription = context.getString(R.string.player_btn_play)
        playBarPlayPause.setOnClickListener(PlayClick(controller))
        playerBigPlayPause.setOnClickListener(PlayClick(controller))
        playerBigTrackPrev.setOnClickListener(SkipToPreviousClick(controller))
        playerBigTrackRew.setOnClickListener(RewindClick(controller))
        playerBigTrackFf.setOnClickListener(FastForwardClick(controller))
        playerBigTrackNext.setOnClickListener(SkipToNextClick(controller))

        slide.panelHeight = context.resources.getDimension(R.dimen.player_bar_height).toInt()
        if (slide.panelState.name == "COLLAPSED") {
            playerToolbar.visibility = View.VISIBLE
        }
    }

    /**
     * Cancels any pending sleep-timer tick, resets its label, collapses the panel to the hidden
     * height and hides both views. Setting stopped makes later updSeekBar calls no-ops until
     * actionPlay or actionPause.
     */
    fun actionStop(context: Context, slide: SlidingUpPanelLayout, controller: MediaControllerCompat) {
        stopped = true
        played = false
        val playerToolbar: RelativeLayout = slide.findViewById(R.id.playerToolbar)
        val playerBig: LinearLayout = slide.findViewById(R.id.playerBig)
        // Only when a countdown is running: its label is found and reset here, because playerBig
        // is about to be hidden.
        sleepTimerRun?.let {
            mHandler.removeCallbacks(it)
            sleepTimerRun = null
            val sleepTimerText: TextView = playerBig.findViewById(R.id.sleepTimerText)
            sleepTimerText.text = context.getString(R.string.off_state)
        }

        slide.panelHeight = context.resources.getDimension(R.dimen.player_bar_hide).toInt()
        slide.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        playerToolbar.visibility = View.GONE
        playerBig.visibility = View.GONE

    }

    /**
     * position is in milliseconds, the same unit as the bars' max (the duration). Labels divide by
     * 1000. For example, a 300000 ms duration at position 125000 shows secsToTime(125) and "- "
     * followed by secsToTime(175). Any RuntimeException, such as a missing view, is swallowed, so
     * that tick is simply skipped.
     */
    fun updSeekBar(mediaMetadata: MediaMetadataCompat, slide: SlidingUpPanelLayout, position: Long) {
        try {
            if (!stopped) {
                val playerBig: LinearLayout = slide.findViewById(R.id.playerBig)
                val playerToolbar = slide.findViewById<RelativeLayout>(R.id.playerToolbar)
                val playerBigProgress: SeekBar = playerBig.findViewById(R.id.playerBig_progress)
                val playerBarProgress: SeekBar = playerToolbar.findViewById(R.id.playerBar_progress)
                val playerBigPosition: TextView = playerBig.findViewById(R.id.playerBig_position)
                val playerBigFullTime: TextView = playerBig.findViewById(R.id.playerBig_full_time)

                // Only visible bars are updated, so a hidden large player costs no text
                // formatting.
                if (playerToolbar.visibility == View.VISIBLE) {
                    playerBarProgress.progress = position.toInt()
                }
                if (playerBig.visibility == View.VISIBLE) {
                    playerBigProgress.progress = position.toInt()
                    playerBigPosition.text = SecondsToTime.secsToTime(position / 1000)
                    playerBigFullTime.text = "- " + SecondsToTime.secsToTime(
                            (mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) - position) / 1000
                    )
                }
            }
        } catch (e: RuntimeException) {
        }
    }

    /**
     * Acts only on user drags while the state is STATE_PLAYING. Progress set by updSeekBar has
     * fromUser false and never loops back into a seek, and drags while paused do not seek. Every
     * step of a drag issues its own seekTo. Clearing played lets the next actionPlay rebuild the
     * panel.
     */
    inner class seekShange: SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            mediaController.playbackState?.let {
                if (it.state == PlaybackStateCompat.STATE_PLAYING && fromUser) {
                    if (this@PlayerBuilder::longOps.isInitialized) {
                        longOps.visibility = View.VISIBLE
                    }
                    mediaController.transportControls.seekTo(progress.toLong())
                    played = false
                }
            }
        }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    /**
     * Fills the collapsed strip from metadata. The bar max is the duration in milliseconds, so
     * updSeekBar's millisecond positions map directly onto it.
     */
    private fun setupToolbar(toolbar: RelativeLayout, mediaMetadata: MediaMetadataCompat) {
        val playerToolbarCover: ImageView = toolbar.findViewById(R.id.playerBar_book_cover)
        val player = toolbar.findViewById<TextView>(R.id.playerBar_track_name)
        val playerBookTitle: TextView = toolbar.findViewById(R.id.playerBar_book_title)
        val playerBookAuthor: TextView = toolbar.findViewById(R.id.playerBar_book_author)
        val playerTrackAuthor: TextView = toolbar.findViewById(R.id.playerBar_book_reader)
        val progressBar: SeekBar = toolbar.findViewById(R.id.playerBar_progress)

        // Data
        playerToolbarCover.setImageBitmap(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
        player.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        playerBookTitle.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
        playerBookAuthor.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
        playerTrackAuthor.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
        progressBar.max = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
    }

    /**
     * Wires the bookmark buttons, blurs the cover into the background and fills the texts. It then
     * asks the service for the sleep-timer time and the playback speed through custom commands,
     * whose receivers update the labels later. The Ref holders let each receiver and click
     * listener share one reference to the same label.
     */
    private fun setupBig(context: Context, big: LinearLayout, controller: MediaControllerCompat) {
        val mediaMetadata = controller.metadata
        val audio_blur: ImageView = big.findViewById(R.id.blurBlock)
        val audioCover: ImageView = big.findViewById(R.id.playerBig_book_cover)
        val playerBigBookTitle: TextView = big.findViewById(R.id.playerBig_book_title)
        val playerBigTrackName: TextView = big.findViewById(R.id.playerBig_chapter_name)
        val playerBigAuthor: TextView = big.findViewById(R.id.playerBig_author)
        val playerBigReader: TextView = big.findViewById(R.id.playerBig_reader)
        val progressBigBar: SeekBar = big.findViewById(R.id.playerBig_progress)

        val sleepTimer: LinearLayout = big.findViewById(R.id.sleepTimer)
        val sleepTimerText: TextView = big.findViewById(R.id.sleepTimerText)
        val sleepTimerTextRef = Ref.ObjectRef<TextView>().apply { element = sleepTimerText }

        val speedSyle: LinearLayout = big.findViewById(R.id.playedSpeed)
        val speedSyleText: TextView = big.findViewById(R.id.playedSpeedText)
        val speedSyleTextRef = Ref.ObjectRef<TextView>().apply { element = speedSyleText }

        val addBookmark: LinearLayout = big.findViewById(R.id.addBookmark)

        val allBookmarks: Button = big.findViewById(R.id.allBookmarks)
        allBookmarks.visibility = View.VISIBLE
        // The listeners capture this track's metadata, so they are replaced on every rebuild.
        allBookmarks.setOnClickListener(AllBookmarksClick(allBookmarks, this, context, mediaMetadata))
        addBookmark.setOnClickListener(PlayerBuilderBookmarkClick(this, context, mediaMetadata))

        // Data
        try {
            // The blur runs asynchronously and fills the view later. A missing album-art bitmap
            // surfaces as a NullPointerException.
            audio_blur.alpha = 0.35f
            Blurry.with(context)
                    .radius(3)
                    .sampling(4)
                    .color(Color.argb(88, 255, 255, 255))
                    .async()
                    .from(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
                    .into(audio_blur)
        } catch (e: NullPointerException) {
            // no cover art to blur
        }
        audioCover.setImageBitmap(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
        playerBigBookTitle.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
        playerBigTrackName.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        playerBigAuthor.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
        playerBigReader.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
        progressBigBar.max = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
        // Shows the off state until the GET_SLEEP_TIMER_TIME reply arrives and possibly replaces
        // it.
        sleepTimerText.text = context.resources.getString(R.string.off_state)

        controller.sendCommand("GET_SLEEP_TIMER_TIME", null, PlayerBuilderSleepReceiver(this, sleepTimerTextRef, controller, mHandler))

        controller.sendCommand("GET_PLAYBACK_SPEED", null, PlayerBuilderSpeedReceiver(this, speedSyleTextRef, mHandler))

        speedSyle.setOnClickListener(PlayerBuilderSpeedClick(context, controller, speedSyleTextRef))
        sleepTimer.setOnClickListener(PlayerBuilderSleepClick(this, context, controller, sleepTimerTextRef))
    }

    /**
     * Binds the cover's click to the current metadata; it is re-bound on each actionPlay rebuild.
     */
    private fun CoverViewSutup(context: Context, slide: SlidingUpPanelLayout, mediaMetadata: MediaMetadataCompat) {
        val playerBigAlbumArt = slide.findViewById<ImageView>(R.id.playerBig_book_cover)
        playerBigAlbumArt.setOnClickListener(CoverViewClickListener(context, mediaMetadata))
    }

    /**
     * Offers three choices for a bookmark: no, open it in the full player through
     * BookmarkPlayClick, or open it in BookmarkSimplePlayer with the current controller. That last
     * choice needs mediaController to have been set by actionPlay.
     */
    internal fun bookmarkClicked(context: Context, bookmark: Bookmark) {
        val bookmarkBase = MaterialDialog(context)
        bookmarkBase
                .message(R.string.bookmark_goto_listening)
                .negativeButton(R.string.no)
                .positiveButton(R.string.bookmark_to_basic_player, click = BookmarkPlayClick(bookmarkBase, this, bookmark, context))
                .neutralButton(R.string.bookmark_to_small_player, click = {
                    BookmarkSimplePlayer(context).run(bookmark.slug, mediaController, true, true)
                    it.cancel()
                })
        bookmarkBase.show()
    }

    /**
     * Runs once per second on mHandler and reposts itself, so the chain continues until actionStop
     * removes it. Tracing the counter: at -1 it sends a sync request, decrements the time and
     * moves to 0. Ticks 0 to 9 only decrement. At 10 it sends another request without
     * decrementing, then moves to 11.
     */
    inner class sleepTimerFun constructor(internal val sleepTimerText: TextView, private val controller: MediaControllerCompat): Runnable {
        /**
         * Exposes the outer builder to the receiver built with this runnable.
         */
        internal val builder: PlayerBuilder get() = this@PlayerBuilder
        override fun run() {
            // re-sync with the service every ten ticks, count down locally otherwise
            if (sleepTimerUpdateCounter == 10 || sleepTimerUpdateCounter == -1) {
                controller.sendCommand("GET_SLEEP_TIMER_TIME", null, PlayerBuilderSleepTimerReceiver(this, mHandler))
            }
            // On the tick that requests a re-sync at 10, the shown time is not decremented; the
            // service reply can supply the value instead.
            if (sleepTimerUpdateCounter != 10) {
                sleepTimerTime -= 1
                sleepTimerText.text = SecondsToTime.secsToTime(sleepTimerTime.toLong())
            }
            sleepTimerUpdateCounter += 1
            // The tick is rescheduled before returning; removeCallbacks in actionStop is the only
            // shown way to end the chain.
            mHandler.postDelayed(this, 1000)
        }
    }

}
