/*
 * Plays audiobook tracks in a MediaBrowserServiceCompat: ExoPlayer makes the sound, and a
 * MediaSessionCompat callback handles play, pause, seek, skip and custom commands. These arrive
 * from notifications, media buttons, Android Auto and in-app controllers. initMediaMetaData stores
 * book, track, next and previous ids in the session metadata, and the skip, end-of-track, bookmark
 * and position-saving code reads them back. Runnables posted on one main-thread Handler refresh
 * the published position, save the listening position locally and remotely, and run a sleep timer
 * that fades the volume and then stops. Audio focus changes, broadcasts and shakes drive the same
 * transport controls, and flags such as onPlay, onPause and focusChangePause carry state between
 * these paths.
 */
package com.alvolia.andrapp.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.alvolia.andrapp.BasicActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.GetSettingsVal
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SecondsToTime
import com.squareup.seismic.ShakeDetector
import com.crashlytics.android.Crashlytics
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache

import java.io.File
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.doAsync

/**
 * Implements the focus, ExoPlayer event and shake listener interfaces so the service receives
 * those callbacks itself. Most lateinit fields are assigned in onCreate, so no callback or command
 * may run before it.
 */
class MediaPlaybackService : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener, Player.EventListener,
    ShakeDetector.Listener {

    /**
     * Channel id used when creating the notification channel and when posting the player and info
     * notifications on API 26 and later.
     */
    val CHANNEL_ID = "alvolia_media_notify_channel"
    /**
     * Action of the broadcast sent by the notification's Bookmark button; ActionsReceiver is
     * registered for it and calls addNewBookmark.
     */
    val ADD_NEW_BOOKMARK = "com.alvolia.andrapp.ADD_NEW_BOOKMARK"

    private lateinit var appContext: Context

    /**
     * Tracks whether actionsReceiver is registered, so initReceiver and disableReceiver never
     * register or unregister it twice.
     */
    protected var mReveiverState = false
    private lateinit var actionsReceiver: ActionsReceiver

    private lateinit var exoPlayerLoadControl: DefaultLoadControl
    /**
     * True while pos_local_updater has been started from onPlay, so a repeated onPlay does not
     * start a second loop; onPause and onStop reset it.
     */
    private var localPosUpdater = false
    private lateinit var current_time_updater: currentTimeUpdater
    private lateinit var pos_local_updater: posLocalUpdater

    private lateinit var pos_remote_updater: posRemoteUpdater
    /**
     * Loaded from the "played_speed" preference in onCreate and applied to every new player in
     * initMediaPlayer; onPlay may reload it.
     */
    protected var playbackSpeed = 1f

    private var android_auto_mode = false
    /**
     * Set by SET_PLAYBACK_SPEED; once true, onPlay keeps the speed chosen in the session and stops
     * reloading "played_speed".
     */
    protected var playbackSpeedManyalyChanged = false

    // sleep timer
    private var sleepTimer: sleepTimerFun? = null
    /**
     * Length of the last requested sleep timer in seconds; hearShake adds it again to extend the
     * timer.
     */
    private var sleepTimerInitTime = 0
    // sleep timer shake detector
    private var shakeHold = 0

    /**
     * Number of times addNewBookmark has retried after a NullPointerException; when it reaches 3
     * the user gets an error notification instead of another retry.
     */
    internal var bookmarkAddFails = 0

    protected val WAKE_LOCK_TAG = "Alvolia::PlayerWakeLock"
    /**
     * Names of the custom commands handled in mMediaSessionCallback.onCommand, which controllers
     * send with MediaControllerCompat.sendCommand.
     */
    protected val UPD_USER_SETTINGS = "UPD_USER_SETTINGS"
    protected val START_LAST_BOOK_PLAY = "START_LAST_BOOK_PLAY"
    protected val START_SLEEP_TIMER = "START_SLEEP_TIMER"
    protected val GET_SLEEP_TIMER_TIME = "GET_SLEEP_TIMER_TIME"
    protected val SET_PLAYBACK_SPEED = "SET_PLAYBACK_SPEED"
    protected val GET_PLAYBACK_SPEED = "GET_PLAYBACK_SPEED"
    protected val STOP_SLEEP_TIMER = "STOP_SLEEP_TIMER"
    protected val RELONG_SLEEP_TIMER = "RELONG_SLEEP_TIMER"
    protected val UPD_POSITION = "UPD_POSITION"

    /**
     * Id of the last track that was prepared successfully; onPlayerError replays it after
     * rebuilding the player.
     */
    protected var play_track: Long? = null
    /**
     * Track length in seconds, as delivered in the bundle's "track_duration"; currentTimeUpdater
     * compares it with track_playing_duration.
     */
    protected var track_duration: Long = 0
    /**
     * Current position in whole seconds, refreshed every 400 ms by currentTimeUpdater and used by
     * onPlayerError to resume at the same point.
     */
    protected var track_playing_duration: Long = 0
    /**
     * Set by playLastBook's "pause" path so successfullyRetrievedAudioFocus can skip the focus
     * request for that silent play-then-pause; cleared on the next focus check.
     */
    protected var onColdStart = false

    /**
     * Start offset in seconds for the track being loaded; onPlayFromMediaId seeks to five seconds
     * before it.
     */
    protected var seek_on_start: Long = 0
    /**
     * Remaining sleep time in seconds, or null when no timer runs; sleepTimerFun counts it down.
     */
    protected var sleepTimerTime: Int? = null
    /**
     * True once the sleep timer runnable has been posted, so a repeated START_SLEEP_TIMER only
     * resets the time instead of posting a second runnable.
     */
    private var sleepTimerState = false

    /**
     * Whether the current book is marked as downloaded in the "DownloadedBooks" preferences; set
     * in onPlayFromMediaId.
     */
    protected var is_book_downloaded = false

    /**
     * onPlay is true while playback is running; onPause is true after a real pause, so the next
     * onPlay rewinds 3 s and keeps the current speed.
     */
    protected var onPlay = false
    protected var onPause = false

    /**
     * True only when an audio focus loss paused playback, so the AUDIOFOCUS_GAIN branch resumes
     * only pauses it caused itself.
     */
    internal var focusChangePause = false

    /**
     * Created with no Looper argument, so it binds to the thread that builds the service; every
     * updater and timer runnable therefore runs on that thread.
     */
    protected var mHandler = Handler()
    internal lateinit var mMediaSessionCompat: MediaSessionCompat
    protected var audioFocusListenerState = false
    /**
     * Rebuilt on each focus request on API 26 and later and kept so onDestroy can abandon the same
     * request.
     */
    internal lateinit var audioFocusRequestOreo: AudioFocusRequest

    private lateinit var exoPlayer: SimpleExoPlayer
    /**
     * Cache for streamed audio in a subdirectory of cacheDir, with no eviction. It is passed to
     * getTrackPlayResource. ExoPlayer allows one SimpleCache per folder, which is why onDestroy
     * releases it.
     */
    internal lateinit var simpleCacheInstance: SimpleCache

    private lateinit var sensorMgr: SensorManager
    private lateinit var shakeDetector: ShakeDetector

    /**
     * Reacts only while audioFocusListenerState is true; setMediaPlaybackState sets that flag when
     * PLAYING is published and clears it on PAUSED or STOPPED.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        if (audioFocusListenerState) {
            when (focusChange) {
                // Resume
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Undoes the 0.2 volume that the CAN_DUCK branch may have set.
                    exoPlayer.volume = 1f
                    if (focusChangePause) {
                        if (mMediaSessionCompat.isActive) {
                            // Проверка чтобы случайно не нажать паузу если проиграк был остановлен через mediaSession.setActive(false)
                            if (!exoPlayer.playWhenReady) {
                                // Resumes 3 s early so the listener hears the last words again;
                                // for example, paused at 65 000 ms, playback restarts at 62 000
                                // ms.
                                mMediaSessionCompat.controller.transportControls.seekTo(exoPlayer.currentPosition - 3000)
                                mMediaSessionCompat.controller.transportControls.play()
                                focusChangePause = false
                            }
                        }
                    }
                }
                // Lost focus for an unbounded amount of time.
                AudioManager.AUDIOFOCUS_LOSS -> {

                    // Pauses only if sound was actually playing, and marks the pause as
                    // focus-caused.
                    if (exoPlayer.playWhenReady) {
                        mMediaSessionCompat.controller.transportControls.pause()
                        focusChangePause = true
                    }

                    // delay force stop

                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            if (exoPlayer.playWhenReady) return
                            focusChangePause = false
                            mMediaSessionCompat.controller.transportControls.stop()
                        }
                    }, TimeUnit.SECONDS.toMillis(30L))
                }

                // Transient loss of focus
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (exoPlayer.playWhenReady) {
                        mMediaSessionCompat.controller.transportControls.pause()
                        focusChangePause = true
                    }
                }

                // Lost focus for a short time, but its ok to keep playing
                // at an attenuated level
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {

                    // Ducking follows the "miffle_sound_when_notif" preference (default true);
                    // when it is false the volume stays unchanged.
                    val prefs = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    val userCanDuck = prefs.getBoolean("miffle_sound_when_notif", true)
                    if (userCanDuck) {
                        exoPlayer.volume = 0.2f
                    }

                }

                else -> {
                    // Any other focus code is handled like a transient loss: pause and mark it for
                    // resumption.
                    if (exoPlayer.playWhenReady) {
                        mMediaSessionCompat.controller.transportControls.pause()
                        focusChangePause = true
                    }
                }
            }
        }
    }

    /**
     * Every client gets the same root id, the app name string; onLoadChildren compares parentId
     * with that string to return the book list.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return BrowserRoot(getString(R.string.app_name), null)
    }

    /**
     * Media button intents, including those from the notification's MediaButtonReceiver pending
     * intents, are handed to the session here and arrive as mMediaSessionCallback calls.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Binder returned to in-app binds that are not media browser connections; it exposes the
     * session token so the client can build a MediaControllerCompat.
     */
    inner class PlayerServiceBinder : Binder() {
        val mediaSessionToken: MediaSessionCompat.Token
            get() = mMediaSessionCompat.sessionToken
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        return false
    }

    /**
     * The order matters: appContext must be set before initMediaSession builds its PendingIntents,
     * actionsReceiver before initReceiver, playbackSpeed before initMediaPlayer, and the updater
     * runnables before any play command can post them.
     */
    override fun onCreate() {
        super.onCreate()

        // The channel must exist before startForeground posts a notification on CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
        }

        actionsReceiver = ActionsReceiver()

        appContext = applicationContext

        initReceiver()

        val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

        playbackSpeed = settings.getFloat("played_speed", 1f)

        sensorMgr = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shakeDetector = ShakeDetector(this)

        // SimpleCache needs its directory, so it is created on first run.
        if (!File(this.cacheDir.toString() + "/pcahe").exists()) {
            File(this.cacheDir.toString() + "/pcahe").mkdirs()
        }
        simpleCacheInstance =
                SimpleCache(File(this.cacheDir.toString() + "/pcahe"), NoOpCacheEvictor())

        current_time_updater = currentTimeUpdater()
        pos_local_updater = posLocalUpdater()
        pos_remote_updater = posRemoteUpdater()

        initMediaPlayer()
        initMediaSession()
    }

    /**
     * Reloads the book named by "last_listen_book", which posRemoteUpdater writes, at its saved
     * track and position, five seconds early: a saved position of 125 s seeks to 120 000 ms. With
     * the default "pause", it plays and immediately pauses so the session and notification show
     * the book as paused without sound; onColdStart lets that play skip the focus request. "play"
     * keeps it playing. With no book id or no saved position, nothing happens.
     */
    private fun playLastBook(type: String = "pause") {
        val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val lastListenBookID = settings.getLong("last_listen_book", 0)

        if (lastListenBookID > 0) {
            val posHelper = UserSavedPositionDBHelper(this)
            val userSaved = posHelper.read(lastListenBookID)
            if ((userSaved != null) && (type == "pause")) {
                onColdStart = true
                mMediaSessionCompat.controller.transportControls.playFromMediaId(
                    userSaved.track_id.toString(),
                    null
                )
                mMediaSessionCompat.controller.transportControls.seekTo((userSaved.position - 5) * 1000L)
                mMediaSessionCompat.controller.transportControls.play()
                mMediaSessionCompat.controller.transportControls.pause()
            } else if ((userSaved != null) && (type == "play")) {
                mMediaSessionCompat.controller.transportControls.playFromMediaId(
                    userSaved.track_id.toString(),
                    null
                )
                mMediaSessionCompat.controller.transportControls.seekTo((userSaved.position - 5) * 1000L)
                mMediaSessionCompat.controller.transportControls.play()
            }
        }

    }

    /**
     * Builds the notification used while playing, with five actions indexed 0 to 4: Bookmark, Rew,
     * Pause, Fast Froward and Close. The compact view shows 0, 2 and 4. If MediaStyleHelper.from
     * returns null, nothing is shown.
     */
    private fun showPlayingNotification() {
        val builder = MediaStyleHelper.from(this, mMediaSessionCompat) ?: return
        builder.setSmallIcon(R.drawable.ic_icon_player_play)
        // A plain broadcast with ADD_NEW_BOOKMARK, caught by the dynamically registered
        // ActionsReceiver rather than by MediaButtonReceiver.
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.ic_add_bookmark_white, "Bookmark",
                PendingIntent.getBroadcast(this, 0, Intent(ADD_NEW_BOOKMARK), PendingIntent.FLAG_UPDATE_CURRENT)
            )
        )
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.ic_baseline_replay_24px,
                "Rew",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this,
                    PlaybackStateCompat.ACTION_REWIND
                )
            )
        )
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.baseline_pause_24,
                "Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)
            )
        )
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.ic_baseline_frw_24px,
                "Fast Froward",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_FAST_FORWARD)
            )
        )
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.baseline_stop_24,
                "Close",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)
            )
        )
        builder.setStyle(
            androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 2, 4)
                // For backwards compatibility with Android L and earlier.
                .setCancelButtonIntent(
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        this,
                        PlaybackStateCompat.ACTION_STOP
                    )
                )
                .setMediaSession(mMediaSessionCompat.sessionToken)
        )
        // Marks the notification ongoing, so it cannot be swiped away while playing.
        builder.setOngoing(true)

        // On API 26 and later, startForeground makes the service foreground while playing, which
        // startForegroundService in onPlay requires; earlier versions only post notification 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID)
            startForeground(1, builder.build())
        } else {
            NotificationManagerCompat.from(this).notify(1, builder.build())
        }


    }

    /**
     * Same layout as the playing notification, with Play in slot 2 and a pause icon.
     */
    private fun showPausedNotification() {
        val builder = MediaStyleHelper.from(this, mMediaSessionCompat) ?: return
        builder.setSmallIcon(R.drawable.ic_icon_player_pause)

        builder.addAction(
            NotificationCompat.Action(
                R.drawable.ic_add_bookmark_white, "Bookmark",
                PendingIntent.getBroadcast(this, 0, Intent(ADD_NEW_BOOKMARK), PendingIntent.FLAG_UPDATE_CURRENT)
            )
        )
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.ic_baseline_replay_24px,
                "Rew",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this,
                    PlaybackStateCompat.ACTION_REWIND
                )
            )
        )
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.baseline_play_arrow_24,
                "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)
            )
        )
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.ic_baseline_frw_24px,
                "Fast Froward",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_FAST_FORWARD)
            )
        )
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.baseline_stop_24,
                "Close",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)
            )
        )
        builder.setStyle(
            androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 2, 4)
                // For backwards compatibility with Android L and earlier.
                .setCancelButtonIntent(
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        this,
                        PlaybackStateCompat.ACTION_STOP
                    )
                )
                .setMediaSession(mMediaSessionCompat.sessionToken)
        )

        // On API 26 and later the notification is re-posted as dismissible, then
        // stopForeground(false) leaves the service in the background while keeping notification 1
        // visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID)
            builder.setOngoing(false)
            NotificationManagerCompat.from(this).notify(1, builder.build())
            stopForeground(false)
        } else {
            NotificationManagerCompat.from(this).notify(1, builder.build())
        }

    }

    /**
     * Called from onCreate and again whenever a player is released after an error. With
     * "increase_buffer_size" on, the target buffer is 1024*1024*20 = 20 971 520 bytes and size
     * thresholds take priority. With it off, the target is 1 MiB and time thresholds take
     * priority. The service registers as listener, and the current playbackSpeed is applied to the
     * new player.
     */
    private fun initMediaPlayer() {

        val bufferSettings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val bufferSize = if (bufferSettings.getBoolean("increase_buffer_size", false)) 1024 * 1024 * 20 else 1024 * 1024
        val priorityTime = !bufferSettings.getBoolean("increase_buffer_size", false)

        exoPlayerLoadControl = DefaultLoadControl.Builder()
            .setTargetBufferBytes(bufferSize)
            .setPrioritizeTimeOverSizeThresholds(priorityTime)
            .createDefaultLoadControl()

        exoPlayer = SimpleExoPlayer.Builder(
            this,
            DefaultRenderersFactory(this)
        ).setTrackSelector(DefaultTrackSelector()).setLoadControl(exoPlayerLoadControl).build()
        exoPlayer.addListener(this)
        val params = PlaybackParameters(playbackSpeed)
        exoPlayer.playbackParameters = params
    }

    /**
     * Sets up the session: the callback handles transport commands, the session activity opens
     * BasicActivity, and media buttons go to MediaButtonReceiver by broadcast.
     */
    private fun initMediaSession() {

        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON, null, applicationContext, MediaButtonReceiver::class.java)

        mMediaSessionCompat = MediaSessionCompat(this, "AlvoliaPlayerService")
        mMediaSessionCompat.setFlags(0)
        mMediaSessionCompat.setCallback(mMediaSessionCallback())
        val mMedia = Intent(appContext, BasicActivity::class.java)
        mMediaSessionCompat.setSessionActivity(PendingIntent.getActivity(appContext, 0, mMedia, 0))
        mMediaSessionCompat.setMediaButtonReceiver(PendingIntent.getBroadcast(appContext, 0, mediaButtonIntent, 0))
        // Publishing the token lets MediaBrowserServiceCompat accept browser connections; the
        // library allows setting it only once, so this function must run only once per service.
        sessionToken = mMediaSessionCompat.sessionToken

    }

    /**
     * Publishes a playback state with actions that fit it: PLAYING allows pause, PAUSED allows
     * play, and STOPPED allows only play and play-pause. Other states such as SKIPPING_TO_NEXT get
     * no actions and leave audioFocusListenerState unchanged. position is in milliseconds.
     */
    private fun setMediaPlaybackState(state: Int, position: Int = 0) {
        val playbackstateBuilder = PlaybackStateCompat.Builder()
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackstateBuilder.setActions(
                (PlaybackStateCompat.ACTION_STOP
                        or PlaybackStateCompat.ACTION_PAUSE
                        or PlaybackStateCompat.ACTION_PLAY_PAUSE
                        or PlaybackStateCompat.ACTION_REWIND
                        or PlaybackStateCompat.ACTION_FAST_FORWARD
                        or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            )
            audioFocusListenerState = true
        }
        if (state == PlaybackStateCompat.STATE_PAUSED) {
            playbackstateBuilder.setActions(
                (PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_REWIND or PlaybackStateCompat.ACTION_FAST_FORWARD or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            )
            audioFocusListenerState = false
        }

        if (state == PlaybackStateCompat.STATE_STOPPED) {
            playbackstateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY
                        or PlaybackStateCompat.ACTION_PLAY_PAUSE
            )
            audioFocusListenerState = false
        }

        // Speed is published as 0, so controllers do not move the position forward on their own;
        // currentTimeUpdater republishes the real position every 400 ms instead.
        playbackstateBuilder.setState(state, position.toLong(), 0f)
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build())
    }

    /**
     * Registers actionsReceiver once for bookmark, headset, Bluetooth A2DP, becoming-noisy and
     * "shake.detector" broadcasts.
     */
    private fun initReceiver() {
        if (!mReveiverState) {
            val actionFilters = IntentFilter()
            actionFilters.addAction("shake.detector")
            actionFilters.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            actionFilters.addAction(ADD_NEW_BOOKMARK)
            actionFilters.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
            actionFilters.addAction("android.intent.action.HEADSET_PLUG")
            registerReceiver(actionsReceiver, actionFilters)
            mReveiverState = true
        }
    }

    private fun disableReceiver() {
        if (mReveiverState) {
            try {
                // An IllegalArgumentException from a receiver that is already unregistered is
                // swallowed, and the flag then stays true.
                unregisterReceiver(actionsReceiver)
                mReveiverState = false
            } catch (e: IllegalArgumentException) {
            }

        }

    }

    /**
     * Marks playback as not running, releases the cache folder and abandons audio focus. It then
     * removes the notification, unregisters the receiver and clears every pending Handler
     * runnable, so no updater touches the session or player after they are released just below.
     */
    override fun onDestroy() {
        super.onDestroy()

        lockDataSync(false)

        if (this::simpleCacheInstance.isInitialized) {
            simpleCacheInstance.release()
        }

        val am = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request object exists only if focus was requested at least once on API 26 and
            // later.
            if (this::audioFocusRequestOreo.isInitialized) {
                am.abandonAudioFocusRequest(audioFocusRequestOreo)
            }
        } else {
            NotificationManagerCompat.from(this).cancel(1)
            am.abandonAudioFocus(this)

        }

        stopNotifyes()

        disableReceiver()

        mHandler.removeCallbacksAndMessages(null)
        shakeDetector.stop()

        mMediaSessionCompat.release()

        exoPlayer.release()

        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        // Media browser connections (SERVICE_INTERFACE) get the MediaBrowserServiceCompat binder;
        // every other bind gets PlayerServiceBinder.
        return if (SERVICE_INTERFACE == intent.action) {
            super.onBind(intent)
        } else PlayerServiceBinder()
    }

    override fun stopService(name: Intent?): Boolean {
        // Saves the position locally and remotely at once by calling run directly.
        // pos_local_updater.run also reschedules itself for 10 s later.
        pos_local_updater.run()
        posRemoteUpdater().run()
        stopNotifyes()
        return super.stopService(name)
    }

    /**
     * Runs when the app's task is swiped away: playback that is running keeps going, otherwise the
     * session is stopped and the notification removed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {

        lockDataSync(false)
        if (!onPlay) {
            stopNotifyes()
            mMediaSessionCompat.controller.transportControls.stop()
        }
    }

    /**
     * The root id returns the book list for Android Auto. An id like "book_42" splits into
     * ["book", "42"] and returns the tracks of book 42.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        if (getString(R.string.app_name) == parentId) {
            result.sendResult(AndroidAutoPlaylist(this).build("books"))
            return
        }

        val builder = parentId.split("_")
        if (builder[0] == "book") {
            result.sendResult(AndroidAutoPlaylist(this).build("tracks", builder[1].toLong()))
        }
    }

    /**
     * Returns true without asking for focus exactly once, when "show_last_playable_book" is on and
     * playLastBook set onColdStart. Otherwise it requests permanent media focus with this service
     * as listener, keeps the API 26+ request for abandoning later, and returns whether it was
     * granted. onColdStart is cleared on both paths.
     */
    private fun successfullyRetrievedAudioFocus(): Boolean {
        val prefs = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val canContinue = prefs.getBoolean("show_last_playable_book", false)
        if (canContinue && onColdStart) {
            onColdStart = false
            return true
        } else {
            val result: Int

            val am = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequestOreo = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .build()
                result = am.requestAudioFocus(audioFocusRequestOreo)

            } else {
                // Request audio focus for playback
                result = am.requestAudioFocus(
                    this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
            onColdStart = false
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
    }

    /**
     * Removes notification 1: on API 26 and later through stopForeground(true), earlier by
     * cancelling it directly.
     */
    private fun stopNotifyes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        } else {
            NotificationManagerCompat.from(this).cancel(1)
        }
    }

    private fun getSettings() {
    }

    /**
     * Returns false without touching the session when the bundle has no "book_cover" bytes;
     * callers then fetch the bundle once more. The custom long keys track_id, book_id, next_id and
     * prev_id are read back by the skip, end-of-track, bookmark and position code. Duration is
     * stored in ms: a "track_duration" of 754 becomes 754 000. "track_number" must be a numeric
     * string because it is parsed with toLong.
     */
    private fun initMediaMetaData(extras: Bundle): Boolean {
        val bookCoverBytes = extras.getByteArray("book_cover")
        if (bookCoverBytes != null) {
            val metaDataBuilder = MediaMetadataCompat.Builder()

            if (extras.containsKey("track_is_explicit")) {
                metaDataBuilder.putLong(
                    "android.media.IS_EXPLICIT",
                    extras.getLong("track_is_explicit")
                )
            }

            if (extras.containsKey("book_is_downloaded")) {
                metaDataBuilder.putLong(
                    "android.media.extra.DOWNLOAD_STATUS",
                    extras.getLong("book_is_downloaded")
                )
            }

            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, extras.getString("track_name"))
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, extras.getString("book_title"))
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, extras.getString("author_name"))
            metaDataBuilder.putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,
                extras.getString("reader_name")
            )
            metaDataBuilder.putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION,
                extras.getLong("track_duration") * 1000L
            )

            metaDataBuilder.putLong("track_id", extras.getLong("track_id"))
            metaDataBuilder.putLong("book_id", extras.getLong("book_id"))
            metaDataBuilder.putString("track_number", extras.getString("track_number"))

            try {
                metaDataBuilder.putBitmap(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    BitmapFactory.decodeByteArray(bookCoverBytes, 0, bookCoverBytes.size)
                )
            } catch (rune: RuntimeException) {
                metaDataBuilder.putBitmap(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    BitmapFactory.decodeByteArray(bookCoverBytes, 0, bookCoverBytes.size)
                )
            }

            metaDataBuilder.putLong("next_id", extras.getLong("next_track"))
            metaDataBuilder.putLong("prev_id", extras.getLong("prev_track"))

            val track_number = extras.getString("track_number")
            metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, track_number.toLong())

            mMediaSessionCompat.setMetadata(metaDataBuilder.build())
            return true
        }
        return false
    }

    override fun onLoadingChanged(isLoading: Boolean) {}

    /**
     * Acts only on STATE_ENDED. When metadata has a next_id above 0, it publishes
     * SKIPPING_TO_NEXT, waits 400 ms on this thread, loads and plays the next track, and reapplies
     * the speed captured before the switch. Otherwise the book is finished: its saved position is
     * deleted, playback stops and the book is marked as listened.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {

            if (mMediaSessionCompat.controller.metadata == null) {
                return
            }
            val newSpeed = playbackSpeed
            val next_track_id = mMediaSessionCompat.controller.metadata.getLong("next_id")

            if (next_track_id > 0) {
                setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, exoPlayer.currentPosition.toInt())
                SystemClock.sleep(400)
                mMediaSessionCompat.controller.transportControls.playFromMediaId(next_track_id.toString(), null)
                mMediaSessionCompat.controller.transportControls.play()
                val skipToNextParams = PlaybackParameters(newSpeed)
                exoPlayer.playbackParameters = skipToNextParams
            } else {
                if (mMediaSessionCompat.controller.metadata != null) {
                    val posHelper = UserSavedPositionDBHelper(this)
                    posHelper.delete(mMediaSessionCompat.controller.metadata.getLong("book_id"))
                }
                exoPlayer.stop(true) // back to 0, so the stop's position update does not save the finished book again
                mMediaSessionCompat.controller.transportControls.stop()
                val listenDataHelper = ListenedBooksDBHelper(this)
                listenDataHelper.setListened(mMediaSessionCompat.controller.metadata.getLong("book_id"))
            }
            playbackSpeed = newSpeed
        }
    }

    /**
     * While playing a known track, it builds a fresh player and reloads the same track with
     * "position" set to the last second reached. onPlayFromMediaId then seeks five seconds
     * earlier: an error at 300 s resumes at 295 000 ms. The error is sent to Crashlytics in every
     * case.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        if (onPlay && play_track != null && track_playing_duration >= 0) {
            exoPlayer.release()
            initMediaPlayer()
            mMediaSessionCompat.controller.transportControls.playFromMediaId(
                play_track.toString(), Bundle().apply {
                    this.putLong("position", track_playing_duration)
                }
            )
        }
        error?.let {
            Crashlytics.logException(it)
        }
    }

    /**
     * Turns session transport commands from every source into player actions and state updates;
     * even the service's own code drives playback through
     * mMediaSessionCompat.controller.transportControls so that it passes through here.
     */
    inner class mMediaSessionCallback : MediaSessionCompat.Callback() {
        /**
         * Needs metadata, so a track must already have been loaded by onPlayFromMediaId. If the
         * player is idle, as after onStop, it reloads the last book first. With
         * "play_only_downloaded_books" on, a book not marked downloaded does not play. After focus
         * is granted, the service is started, and on API 26+ startForegroundService requires the
         * startForeground call in showPlayingNotification.
         */
        override fun onPlay() {
            super.onPlay()
            if (mMediaSessionCompat.controller.metadata == null) {
                return
            }
            stopNotifyes()

            if (exoPlayer.playbackState == Player.STATE_IDLE) {
                playLastBook(type = "play")
            }

            val bookIsDownloadedPrefs = getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
            val bookIsDownloaded =
                bookIsDownloadedPrefs.getBoolean(mMediaSessionCompat.controller.metadata.getLong("book_id").toString(), false)
            val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            val play_only_cache_settings = settings.getBoolean("play_only_downloaded_books", false)
            if (play_only_cache_settings) {
                if (!bookIsDownloaded) {
                    return
                }
            }

            if (!successfullyRetrievedAudioFocus()) {
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(appContext, MediaPlaybackService::class.java))
            } else {
                startService(Intent(appContext, MediaPlaybackService::class.java))
            }

            // A fresh start reloads the saved speed; resuming from pause or after a manual speed
            // change keeps the current one.
            if (!onPause && !playbackSpeedManyalyChanged) {
                playbackSpeed = settings.getFloat("played_speed", 1f)
            }
            val newSpeed: Float = playbackSpeed
            exoPlayer.playbackParameters = PlaybackParameters(newSpeed)

            showPlayingNotification()

            mMediaSessionCompat.isActive = true

            // Resuming from pause rewinds 3 s, for example from 65 000 ms to 62 000 ms.
            if (onPause) {
                exoPlayer.seekTo(exoPlayer.currentPosition - 3000)
                onPause = false
            }
            onPlay = true
            exoPlayer.playWhenReady = true

            if (exoPlayer.playWhenReady) {
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, exoPlayer.currentPosition.toInt())

                // Starts the 400 ms position loop, the 10 s local save loop (only if not already
                // running) and one remote save.
                mHandler.post(current_time_updater)
                if (!localPosUpdater) {
                    mHandler.post(pos_local_updater)
                    localPosUpdater = true
                }
                mHandler.post(pos_remote_updater)

                // Records in "AppStates" that playback is running.
                lockDataSync(true)
            }
        }

        /**
         * Cancels the position loops and the sleep timer runnable and saves the position remotely
         * once. It resets the timer state and volume, then stops the player, which leaves it in
         * STATE_IDLE so the next onPlay reloads the last book. Finally it publishes STOPPED,
         * clears the flags and removes the notification.
         */
        override fun onStop() {
            super.onStop()
            mHandler.removeCallbacks(current_time_updater)
            mHandler.removeCallbacks(pos_local_updater)
            localPosUpdater = false
            sleepTimer?.let {
                mHandler.removeCallbacks(it)
            }
            mHandler.post(pos_remote_updater)

            sleepTimerTime = null
            sleepTimerState = false
            shakeDetector.stop()
            exoPlayer.volume = 1f
            exoPlayer.playWhenReady = false
            exoPlayer.stop()

            setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED, exoPlayer.currentPosition.toInt())

            onPause = false
            onPlay = false
            android_auto_mode = false

            lockDataSync(false)

            stopNotifyes()

        }

        /**
         * Always stops the periodic loops and saves remotely. Player state, notification and flags
         * change only if sound was actually playing.
         */
        override fun onPause() {
            super.onPause()

            mHandler.removeCallbacks(current_time_updater)
            mHandler.removeCallbacks(pos_local_updater)
            localPosUpdater = false
            mHandler.post(pos_remote_updater)

            if (exoPlayer.playWhenReady) {
                exoPlayer.playWhenReady = false
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, exoPlayer.currentPosition.toInt())

                showPausedNotification()

                onPause = true
                onPlay = false
            }

        }

        /**
         * Step is the "fast_rewind" preference in seconds (default 10) converted to ms. It is
         * clamped to the end: at 595 000 ms of a 600 000 ms track, a 10 000 ms step seeks to 600
         * 000.
         */
        override fun onFastForward() {
            super.onFastForward()
            val rewoundSteps = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getInt("fast_rewind", 10) * 1000

            if (exoPlayer.currentPosition + rewoundSteps <= exoPlayer.duration) {
                exoPlayer.seekTo(exoPlayer.currentPosition + rewoundSteps)
            } else {
                exoPlayer.seekTo(exoPlayer.duration)
            }

            // Saves the new position immediately. posLocalUpdater removes its own pending callback
            // before rescheduling, so this does not stack a second loop.
            mHandler.post(pos_local_updater)

            // Clears onPause so the next play does not rewind another 3 s after an explicit seek.
            onPause = false

        }

        /**
         * Same step as fast forward, clamped at the start: at 4 000 ms a 10 000 ms step seeks to
         * 0.
         */
        override fun onRewind() {
            super.onRewind()

            val rewoundSteps = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getInt("fast_rewind", 10) * 1000

            if (exoPlayer.currentPosition - rewoundSteps >= 0L) {
                exoPlayer.seekTo(exoPlayer.currentPosition - rewoundSteps)
            } else if (exoPlayer.currentPosition - rewoundSteps < 0L) {
                exoPlayer.seekTo(0L)
            }

            mHandler.post(pos_local_updater)

            onPause = false
        }

        /**
         * Uses prev_id from the metadata; 0 or less means no previous track, and nothing happens.
         * Any RuntimeException is swallowed.
         */
        override fun onSkipToPrevious() {
            super.onSkipToPrevious()

            try {
                if (mMediaSessionCompat.controller.metadata != null) {
                    val prev_track_id = mMediaSessionCompat.controller.metadata.getLong("prev_id")

                    if (prev_track_id > 0) {
                        setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, exoPlayer.currentPosition.toInt())
                        mMediaSessionCompat.controller.transportControls.playFromMediaId(prev_track_id.toString(), null)
                        mMediaSessionCompat.controller.transportControls.play()
                    }
                }
                onPause = false
            } catch (e: RuntimeException) {
            }

        }

        /**
         * Uses next_id from the metadata, just like onSkipToPrevious uses prev_id; 0 or less
         * leaves playback as it is.
         */
        override fun onSkipToNext() {
            super.onSkipToNext()

            try {

                if (mMediaSessionCompat.controller.metadata != null) {
                    val next_track_id = mMediaSessionCompat.controller.metadata.getLong("next_id")

                    if (next_track_id > 0) {
                        setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, exoPlayer.currentPosition.toInt())
                        mMediaSessionCompat.controller.transportControls.playFromMediaId(next_track_id.toString(), null)
                        mMediaSessionCompat.controller.transportControls.play()

                    }
                }
                onPause = false
            } catch (e: RuntimeException) {
            }

        }

        /**
         * mediaId is a track id, or "continue" with Android Auto extras, which resolves the saved
         * track and position of "from_position_book_id". For any other id, a "position" extra (in
         * seconds) becomes the start offset.
         */
        override fun onPlayFromMediaId(mediaId: String, pos: Bundle?) {
            var playTrack = mediaId
            super.onPlayFromMediaId(mediaId, pos)

            if ((pos != null) && (mediaId == "continue") && pos.getBoolean("android_auto", false)) {
                val posHelper = UserSavedPositionDBHelper(this@MediaPlaybackService)
                val userSaved = posHelper.read(pos.getLong("from_position_book_id"))
                if (userSaved != null) {
                    seek_on_start = userSaved.position.toLong()
                    playTrack = userSaved.track_id.toString()
                }
            }

            if ((pos != null) && (mediaId != "continue")) {
                seek_on_start = pos.getLong("position", 0)
            }

            // Waits for getTrackMediaDataBundle's result with get(), so this thread blocks until
            // the track data is available.
            val bundle = (getTrackMediaDataBundle(this@MediaPlaybackService).execute(playTrack.toLong())).get()

            val track_media_src = getTrackPlayResource(this@MediaPlaybackService, simpleCacheInstance).getResource(bundle!!)

            val statePrefs = getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
            is_book_downloaded = statePrefs.getBoolean(bundle.getLong("book_id").toString(), false)

            if (exoPlayer.playWhenReady) {
                exoPlayer.stop()
            }

            // Prepares with up to three strategies. Normal prepare comes first; on
            // IllegalStateException the player is rebuilt and prepare is retried. On
            // UnrecognizedInputFormatException, the resource is requested again with the extra
            // true argument and played on a rebuilt player. Every path sets metadata, fetching the
            // bundle once more if the cover is missing.
            if (track_media_src != null) {
                try {
                    exoPlayer.prepare(track_media_src)
                    val bm = initMediaMetaData(bundle)
                    if (!bm) {
                        val b2 = (getTrackMediaDataBundle(this@MediaPlaybackService).execute(playTrack.toLong())).get()
                        initMediaMetaData(b2!!)
                    }
                    track_duration = bundle.getLong("track_duration")
                } catch (e: IllegalStateException) {
                    exoPlayer.release()
                    initMediaPlayer()
                    exoPlayer.prepare(track_media_src)
                    val bm = initMediaMetaData(bundle)
                    if (!bm) {
                        val b2 = (getTrackMediaDataBundle(this@MediaPlaybackService).execute(playTrack.toLong())).get()
                        initMediaMetaData(b2!!)
                    }
                    track_duration = bundle.getLong("track_duration")
                } catch (e: UnrecognizedInputFormatException) {
                    val src = getTrackPlayResource(this@MediaPlaybackService, simpleCacheInstance, true).getResource(bundle)
                    exoPlayer.release()
                    initMediaPlayer()
                    exoPlayer.prepare(src!!)
                    val bm = initMediaMetaData(bundle)
                    if (!bm) {
                        val b2 = (getTrackMediaDataBundle(this@MediaPlaybackService).execute(playTrack.toLong())).get()
                        initMediaMetaData(b2!!)
                    }
                    track_duration = bundle.getLong("track_duration")
                }
                play_track = playTrack.toLong()

            }
            // Playback starts here only for Android Auto requests or requests carrying "position";
            // plain calls such as playLastBook and skip rely on the caller sending play. A
            // seek_on_start of 125 seeks to 120 000 ms.
            if ((pos != null) && (pos.getBoolean("android_auto", false) || pos.containsKey("position"))) {
                if (seek_on_start > 0L) {
                    mMediaSessionCompat.controller.transportControls.seekTo((seek_on_start - 5) * 1000L)
                    mMediaSessionCompat.controller.transportControls.play()
                } else mMediaSessionCompat.controller.transportControls.play()
            }

            android_auto_mode = false
            android_auto_mode = pos?.getBoolean("android_auto", false) ?: false
        }

        /**
         * Handles voice search: the first book whose title matches is used. The saved track and
         * position resume when the saved position is over 5 s, when the saved track differs from
         * the first listed one, or when that first track is not numbered 1. Otherwise the first
         * track starts. The android_auto extra makes onPlayFromMediaId start playback itself.
         */
        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            query?.let {
                val searchResults = BooksBDHelper(this@MediaPlaybackService).searchByTitle(it)
                if (searchResults.isNotEmpty()) {
                    val book = searchResults[0]
                    val bookTracks = TracksDBHelper(this@MediaPlaybackService).readAllByBook(book.id)
                    if (bookTracks.size > 0) {
                        val startBundle = Bundle().apply {
                            this.putBoolean("android_auto", true)
                        }
                        val userSaved = UserSavedPositionDBHelper(this@MediaPlaybackService).read(book.id)
                        if ((userSaved != null && (userSaved.position > 5)) || (userSaved != null && ((userSaved.track_id != bookTracks[0].id) || bookTracks[0].number != 1))) {
                            startBundle.putLong("position", userSaved.position.toLong())
                            mMediaSessionCompat.controller.transportControls.playFromMediaId(
                                userSaved.track_id.toString(), startBundle
                            )
                        } else {
                            mMediaSessionCompat.controller.transportControls.playFromMediaId(
                                bookTracks[0].id.toString(), startBundle
                            )
                        }
                        return
                    }
                }
            }
            // With no matching book or no tracks, current playback is stopped.
            if (exoPlayer.playWhenReady) {
                mMediaSessionCompat.controller.transportControls.stop()
            }
        }

        /**
         * pos is in milliseconds; the new position is saved locally at once.
         */
        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            exoPlayer.seekTo(pos)
            mHandler.post(pos_local_updater)
        }

        override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, extras, cb)
            when {
                command == UPD_USER_SETTINGS -> {
                    getSettings()
                }
                // Loads the last book in paused state, only if the feature is on and nothing is
                // playing or paused.
                command == START_LAST_BOOK_PLAY -> {
                    val prefs = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    if (prefs.getBoolean("show_last_playable_book", false) && !exoPlayer.playWhenReady && !onPause) {
                        playLastBook()
                    }
                }
                // "sleep_times" is in minutes: 15 gives 900 s. The runnable is posted only the
                // first time, and later calls just reset the remaining and initial times. Shake
                // detection starts if "sleep_timer_shake" is on.
                command == START_SLEEP_TIMER -> {
                    extras ?: return
                    if (sleepTimer == null) {
                        sleepTimer = sleepTimerFun()
                    }
                    sleepTimerTime = extras.getInt("sleep_times") * 60
                    sleepTimerInitTime = extras.getInt("sleep_times") * 60
                    if (!sleepTimerState) {
                        sleepTimer?.let {
                            mHandler.post(it)
                        }
                        sleepTimerState = true
                    }
                    val settings = GetSettingsVal(this@MediaPlaybackService)
                    if (settings.getBoolean("sleep_timer_shake")) {
                        shakeDetector.start(sensorMgr)
                    }
                }
                // Replies with code 1 and the remaining seconds in "time", or with code 0 and no
                // data when no timer runs.
                command == GET_SLEEP_TIMER_TIME -> {
                    cb ?: return
                    sleepTimerTime?.let {
                        val bundle = Bundle().apply {
                            this.putInt("time", it)
                        }
                        cb.send(1, bundle)
                    } ?: run {
                        cb.send(0, null)
                    }
                }
                // Applies the new speed to the player without saving it to "played_speed", and
                // marks it as set by hand so onPlay keeps it.
                command == SET_PLAYBACK_SPEED -> {
                    // параметр "speed"
                    extras ?: return
                    val newSpeed = extras.getFloat("speed")
                    playbackSpeed = newSpeed
                    val params = PlaybackParameters(playbackSpeed)
                    exoPlayer.playbackParameters = params
                    playbackSpeedManyalyChanged = true
                }
                // Replies with code 1 and the current speed in "speed".
                command == GET_PLAYBACK_SPEED -> {
                    cb ?: return
                    val bundle = Bundle().apply {
                        this.putFloat("speed", playbackSpeed)
                    }
                    cb.send(1, bundle)
                }
                // Cancels the timer and clears its state so the next START_SLEEP_TIMER creates a
                // new runnable; full volume is restored in case the fade had already lowered it.
                command == STOP_SLEEP_TIMER -> {
                    mHandler.removeCallbacks(sleepTimer)
                    sleepTimerInitTime = 0
                    sleepTimer = null
                    sleepTimerState = false
                    sleepTimerTime = null
                    exoPlayer.volume = 1f
                    val settings = GetSettingsVal(this@MediaPlaybackService)
                    if (settings.getBoolean("sleep_timer_shake")) {
                        shakeDetector.stop()
                    }
                }
                // Republishes the current state with a fresh position; nothing happens if no state
                // has been published yet.
                command == UPD_POSITION -> {
                    // Clients read playbackState.position for their seek bar right after sending this
                    mMediaSessionCompat.controller.playbackState?.let {
                        setMediaPlaybackState(it.state, exoPlayer.currentPosition.toInt())
                    }
                }
                command == RELONG_SLEEP_TIMER -> {
                    if (sleepTimer != null && sleepTimerTime != null) {
                        sleepTimerTime?.let {
                            val time = it
                            val initial = sleepTimerInitTime
                        }
                    }
                }
            }
        }
    }

    /**
     * Reposts itself every 400 ms until onPause or onStop removes it. While playing, it publishes
     * PLAYING with the current position and stores whole seconds. When 61 or 60 whole seconds
     * remain, for example second 539 of a 600 s track, it requests the next track's data in
     * advance. Errors from missing metadata are swallowed.
     */
    inner class currentTimeUpdater : Runnable {
        override fun run() {
            if (exoPlayer.playWhenReady) {
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, exoPlayer.currentPosition.toInt())
                track_playing_duration = exoPlayer.currentPosition / 1000
                try {
                    // About a minute before the end, load the next track's data in advance
                    if ((track_duration - track_playing_duration).toInt() >= 60 && (track_duration - track_playing_duration).toInt() <= 61) {
                        val next_track_id = mMediaSessionCompat.controller.metadata.getLong("next_id")
                        if (next_track_id > 0) {
                            (getTrackMediaDataBundle(this@MediaPlaybackService)).execute(next_track_id)
                        }
                    }
                } catch (rune: RuntimeException) {
                }
            }
            mHandler.postDelayed(this, 400)
        }
    }

    /**
     * Runs once per post, on play, pause and stop. It saves the position in seconds locally and
     * remotely when past 100 ms, and records the book as "last_listen_book" for playLastBook.
     */
    inner class posRemoteUpdater : Runnable {
        override fun run() {
            try {
                if (mMediaSessionCompat.controller.metadata != null) {
                    if (exoPlayer.currentPosition > 100) {
                        val updForm = (UpdPosition(this@MediaPlaybackService))
                        updForm.updLocal(
                            mMediaSessionCompat.controller.metadata.getLong("book_id"),
                            mMediaSessionCompat.controller.metadata.getLong("track_id"),
                            (exoPlayer.currentPosition / 1000).toInt()
                        )
                        UpdPosition(this@MediaPlaybackService).updRemote(
                            mMediaSessionCompat.controller.metadata.getLong("book_id"),
                            mMediaSessionCompat.controller.metadata.getLong("track_id"),
                            (exoPlayer.currentPosition / 1000).toInt()
                        )
                        val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                        settings.edit().putLong("last_listen_book", mMediaSessionCompat.controller.metadata.getLong("book_id")).apply()
                    }
                }
            } catch (r: RuntimeException) {
            }

        }
    }

    /**
     * Ticks once per second and counts sleepTimerTime down. While playing, the volume fades in
     * steps from 0.9 at 70 s left to 0.3 at 10 s left; with a 900 s timer the first step comes
     * after 830 ticks. At 0 the session is stopped, which restores full volume, and the runnable
     * ends without reposting.
     */
    inner class sleepTimerFun : Runnable {
        override fun run() {

            sleepTimerTime?.let {
                if (it > 0) {
                    sleepTimerTime = it - 1
                }
            }

            when (sleepTimerTime) {
                70 -> if (exoPlayer.playWhenReady) exoPlayer.volume = 0.9f
                60 -> if (exoPlayer.playWhenReady) exoPlayer.volume = 0.8f
                50 -> if (exoPlayer.playWhenReady) exoPlayer.volume = 0.7f
                40 -> if (exoPlayer.playWhenReady) exoPlayer.volume = 0.6f
                30 -> if (exoPlayer.playWhenReady) exoPlayer.volume = 0.5f
                20 -> if (exoPlayer.playWhenReady) exoPlayer.volume = 0.4f
                10 -> if (exoPlayer.playWhenReady) exoPlayer.volume = 0.3f
                0 -> {
                    mMediaSessionCompat.controller.transportControls.stop()
                    sleepTimerTime = null
                    sleepTimer = null
                    return
                }
            }

            // Feeds the shake cooldown checked in hearShake.
            shakeHold += 1

            mHandler.postDelayed(this, 1000)
        }

    }

    /**
     * Writes the "played" flag in "AppStates": true when playback starts, false on stop, task
     * removal and destroy.
     */
    private fun lockDataSync(state: Boolean) {
        getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putBoolean("played", state).apply()
    }

    /**
     * Needs a network connection. Without an active subscription, as reported by BillingOps, only
     * 5 bookmarks are allowed according to "user_bookmarks_count". The label joins the album (book
     * title) and the position formatted by SecondsToTime, and the bookmark is created in the
     * background via doAsync.
     */
    private fun addNewBookmark() {
        if (!NetworkConn.isNetworkConnected(this)) {
            val message = resources.getString(R.string.no_network)
            showInfoNotif(message)
            return
        }
        if (!BillingOps(this).check() && getSharedPreferences("AppStates", Context.MODE_PRIVATE).getInt("user_bookmarks_count", 0) >= 5) {
            val message = getString(R.string.bookmark_subs_message)
            showInfoNotif(message)
            return
        }

        try {
            val track_id = mMediaSessionCompat.controller.metadata.getLong("track_id")
            val book_id = mMediaSessionCompat.controller.metadata.getLong("book_id")
            val current_position = mMediaSessionCompat.controller.playbackState.position / 1000
            val label = mMediaSessionCompat.controller.metadata.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM) + " " + SecondsToTime.secsToTime(current_position)
            doAsync(task = AddNewBookmarkAction(this@MediaPlaybackService, label, book_id, track_id, current_position))
        } catch (e: NullPointerException) {
            // A NullPointerException, such as one from missing metadata or playback state, leads
            // to an immediate retry up to three times; after that an error message is shown.
            if (bookmarkAddFails >= 3) {
                val message = resources.getString(R.string.wrong_try_later)
                showInfoNotif(message)
                return
            }
            bookmarkAddFails += 1
            addNewBookmark()
        }
    }

    /**
     * HEADSET_PLUG with state 1 (plugged) resumes a paused session or loads the last book and
     * plays it, if "auto_play_headset" is on. Becoming noisy, for example headphones unplugged,
     * pauses. A2DP state 2 (BluetoothProfile connected) does the same as plugging in, if
     * "auto_play_a2dp" is on and nothing plays.
     */
    inner class ActionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return
            intent ?: return
            intent.action ?: return

            if (intent.action == ("android.intent.action.HEADSET_PLUG")) {
                val prefs = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                val autoPlayHeadsetEnabled = prefs.getBoolean("auto_play_headset", false)
                if (!autoPlayHeadsetEnabled) {
                    return
                }
                val state = intent.getIntExtra("state", -1)
                when (state) {
                    1 -> {
                        val state = mMediaSessionCompat.controller?.playbackState?.state
                        if (state == PlaybackStateCompat.STATE_PAUSED) {
                            mMediaSessionCompat.controller.transportControls.play()
                        } else {
                            playLastBook(type = "play")
                        }
                    }
                }
            } else if (intent.action == (AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (exoPlayer.playWhenReady) {
                    mMediaSessionCompat.controller.transportControls.pause()
                }
            } else if (intent.action == ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {

                val prefs = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                val autoPlayA2DPEnabled = prefs.getBoolean("auto_play_a2dp", false)
                if (!autoPlayA2DPEnabled) {
                    return
                }

                val state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1)
                if (state == 2) {
                    if (!exoPlayer.playWhenReady) {
                        val state = mMediaSessionCompat.controller?.playbackState?.state
                        if (state == PlaybackStateCompat.STATE_PAUSED) {
                            mMediaSessionCompat.controller.transportControls.play()
                        } else {
                            playLastBook(type = "play")
                        }
                    }
                }
            } else if (intent.action == ADD_NEW_BOOKMARK) {
                addNewBookmark()
            }
        }

    }

    /**
     * Shows a short message using id 1, so it replaces the player notification. The channel is
     * created again on API 26+, which does nothing if it already exists.
     */
    internal fun showInfoNotif(message: String) {

        // Через notif
        val builder = NotificationCompat.Builder(this)
        builder
            .setDefaults(0)
            .setVibrate(null)
            .setSound(null)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.mipmap.ic_splash_icon)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setContentText(message)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            builder.setChannelId(CHANNEL_ID)
            NotificationManagerCompat.from(this).notify(1, builder.build())
        } else {
            NotificationManagerCompat.from(this)
                .notify(1, builder.build())
        }

        // Restore the player notification after the message has been shown
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                mMediaSessionCompat.controller.let {
                    if (it.playbackState != null && it.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                        showPlayingNotification()
                    }
                    if (it.playbackState != null && it.playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                        showPausedNotification()
                    }
                }
            }
        }, 2000)

    }

    /**
     * Every 10 s while playing, saves the position in seconds locally once past 1 s. Removing its
     * own callback before rescheduling keeps one pending instance, even when seek and rewind
     * handlers post it again.
     */
    inner class posLocalUpdater : Runnable {
        override fun run() {
            try {
                if (exoPlayer.playWhenReady) {
                    if (mMediaSessionCompat.controller.metadata != null) {
                        if (exoPlayer.currentPosition > 1000) {

                            val updForm = (UpdPosition(this@MediaPlaybackService))
                            updForm.updLocal(
                                mMediaSessionCompat.controller.metadata.getLong("book_id"),
                                mMediaSessionCompat.controller.metadata.getLong("track_id"),
                                (exoPlayer.currentPosition / 1000).toInt()
                            )
                        }
                    }
                }
            } catch (r: RuntimeException) {
            }

            mHandler.removeCallbacks(this)
            mHandler.postDelayed(this, 10000)
        }
    }

    /**
     * Other Player.EventListener callbacks are not needed; the position is polled by
     * currentTimeUpdater instead.
     */
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onSeekProcessed() {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}

    /**
     * Extends a running sleep timer by its initial length, at most once per three ticks: a 900 s
     * timer with 200 s left becomes 1100 s. The cooldown counter is then reset.
     */
    override fun hearShake() {
        sleepTimer?.let {
            sleepTimerTime?.let { time ->
                if (shakeHold >= 3) {
                    sleepTimerTime = time + sleepTimerInitTime
                    shakeHold = 0
                }
            }
        }
    }

    /**
     * Creates the player channel at default importance with lights, vibration and sound off; it is
     * called from onCreate and from showInfoNotif.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun initNotificationChannel() {
        val name = getString(R.string.player_channel_name)
        val descriptionText = getString(R.string.player_channel_desc)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
        mChannel.description = descriptionText
        mChannel.enableLights(false)
        mChannel.enableVibration(false)
        mChannel.setSound(null, null)
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)
    }
}
