/*
 * Robolectric tests that drive the app's settings screens through their views and then check both
 * the values stored in the "UserSettings" preferences and how the rest of the app reacts to them.
 * The app parts checked are the player's media source, the storage listing and folder move, the
 * server's notification flags, the download queue and the headset and audio-focus handling. Each
 * test gets a fresh StubServer from setUp. The tests open screens with AppHost, tap views by id
 * and pick dialog items by their visible text. streamed and play let the tests observe the
 * player's source and its background thread.
 */
package com.alvolia.andrapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alvolia.andrapp.Downloads.booksDir
import com.alvolia.andrapp.Downloads.downloaded
import com.alvolia.andrapp.Downloads.queue
import com.alvolia.andrapp.Downloads.queued
import com.alvolia.andrapp.Downloads.trackFile
import com.alvolia.andrapp.audio.getTrackPlayResource
import com.alvolia.andrapp.settings.AutoactionsSettingsActivity
import com.alvolia.andrapp.settings.ConnectionSettingsActivity
import com.alvolia.andrapp.settings.NotificationSettingsActivity
import com.alvolia.andrapp.settings.PlayerSettingsActivity
import com.alvolia.andrapp.settings.StorageSettingsActivity
import com.alvolia.andrapp.utils.DownloadBooksInfo
import com.alvolia.andrapp.utils.HashUtils
import com.alvolia.andrapp.utils.StorageChoiser
import com.alvolia.stubserver.AudioFile
import com.alvolia.stubserver.StubServer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.gms.ads.InterstitialAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Issue 15 (JOBS.md G1–G6): the settings screens, and what the parts that read their values do. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Started anew by setUp before each test and stopped in tearDown, so server state such as
     * maintenance or user flags never carries over between tests.
     */
    private lateinit var server: StubServer
    private val app get() = AppHost.app
    /**
     * A getter, so every use fetches the preferences again and reads whatever the screens have
     * committed so far.
     */
    private val settings get() = app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

    @Before fun setUp() { server = Downloads.start() }
    @After fun tearDown() = server.stop()

    /**
     * Launches the activity through AppHost and returns the running instance, so its views can be
     * read and tapped directly.
     */
    private fun <T : Activity> open(cls: Class<T>): T = AppHost.launch(cls)
    /**
     * performClick returns true only when a click listener ran, so the assertion fails on a view
     * that ignores taps.
     */
    private fun Activity.tap(id: Int) = assertTrue(findViewById<View>(id).performClick())
    /**
     * Reads the shown text of any TextView; a Switch is a TextView too, so it works on labels and
     * switch rows alike.
     */
    private fun Activity.shown(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.checked(id: Int) = findViewById<Switch>(id).isChecked

    /**
     * Walks the view tree depth-first, yielding each view before its children, lazily, so `first`
     * and `any` stop at the first match.
     */
    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }
    /**
     * The most recently created dialog, cast to MaterialDialog; a different kind of dialog fails
     * the cast.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun Dialog.tapItem(text: String) {
        // Waits until a TextView with exactly this text exists, because the dialog may bind its
        // list after it is shown. The click then goes to that text's parent, the row holding it,
        // not to the text view itself.
        assertTrue(AppHost.waitFor { views(window!!.decorView).any { it is TextView && it.text.toString() == text } })
        (views(window!!.decorView).first { it is TextView && it.text.toString() == text }.parent as View).performClick()
        // Runs the pending main-thread work so the choice's callback has stored its value before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Presses the newest dialog's positive button and idles the main looper, so the confirmed
     * action runs at once.
     */
    private fun yes() { dialog().getActionButton(WhichButton.POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** The source the player gets for a track that is not downloaded (the app's getTrackPlayResource), and its data source factory. */
    private fun streamed(bookId: Long, trackId: Long, number: Int): Pair<ProgressiveMediaSource, DataSource.Factory> {
        // The same extras the app reads for a track: the two ids as longs and the track number as
        // a string.
        val extras = Bundle().apply { putLong("book_id", bookId); putLong("track_id", trackId); putString("track_number", "$number") }
        // Each call uses a new cache folder named by System.nanoTime, since ExoPlayer's
        // SimpleCache refuses a folder that another live instance holds.
        val source = getTrackPlayResource(app, SimpleCache(File(app.cacheDir, "play-${System.nanoTime()}"), NoOpCacheEvictor())).getResource(extras)!!
        // Reads the source's private dataSourceFactory field, whose class shows whether playback
        // goes through the cache or straight over OkHttp.
        return source to ReflectionHelpers.getField(source, "dataSourceFactory")
    }

    // G1 ------------------------------------------------------------------------------------------

    @Test
    fun profileMenuOpensTheSettingsHubAndEachRowItsScreen() {
        val main = open(BasicActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.profile_menu_settings)
        // Skips over other started intents until the settings screen's one. nextStarted returning
        // null ends the sequence, and then `first` throws.
        val hub = AppHost.launch(generateSequence { AppHost.nextStarted() }.first { it.component?.className == SettingsActivity::class.java.name })
        // Each hub row id paired with the screen class its tap must start.
        val rows = mapOf(R.id.connectionsAndQuality to ConnectionSettingsActivity::class.java, R.id.autoOps to AutoactionsSettingsActivity::class.java,
            R.id.playerSettings to PlayerSettingsActivity::class.java, R.id.storageSettings to StorageSettingsActivity::class.java,
            R.id.notifySettings to NotificationSettingsActivity::class.java)
        // Each tap must start exactly its screen as the very next activity, and that screen must
        // show some text once launched.
        for ((row, screen) in rows) {
            hub.tap(row)
            val next = AppHost.nextStarted()!!
            assertEquals(screen.name, next.component!!.className)
            assertFalse(AppHost.texts(AppHost.launch(next)).isEmpty())
        }
        // a free user gets the served AdMob interstitial (nothing loads here); a subscriber none
        assertEquals("ca-app-pub-0000000000000000/0000000000", ReflectionHelpers.getField<InterstitialAd>(hub, "mInterstitialAd").adUnitId)
        // After subscribing, a newly opened hub must leave its interstitial field null.
        Downloads.subscribe(server)
        assertNull(ReflectionHelpers.getField<InterstitialAd?>(open(SettingsActivity::class.java), "mInterstitialAd"))
    }

    // G2 ------------------------------------------------------------------------------------------

    @Test
    fun playerSettingsAreStoredForThePlayer() {
        val a = open(PlayerSettingsActivity::class.java)
        // One tap flips each switch, so the map below holds the state after a single toggle from
        // each screen's starting value.
        for (id in listOf(R.id.bufferSize, R.id.onlinePlayCaching, R.id.lastPlayableBook, R.id.shakeSleepTimer)) a.tap(id)
        val seek = a.findViewById<SeekBar>(R.id.defaultPlayerSpeedSeekbar)
        // Setting progress in code does not count as a user change, so the listener is then called
        // directly with fromUser true. A progress of 100 is expected to be stored as 1.5f below.
        seek.progress = 100
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 100, true)   // the user's drag
        a.tap(R.id.fastRewind)
        dialog().tapItem("30 secs")
        // Only these six keys are compared, so other preferences the screen writes do not affect
        // the test.
        assertEquals(mapOf("increase_buffer_size" to true, "online_play_caching" to false, "show_last_playable_book" to true,
            "sleep_timer_shake" to true, "played_speed" to 1.5f, "fast_rewind" to 30), settings.all.filterKeys {
            it in listOf("increase_buffer_size", "online_play_caching", "show_last_playable_book", "sleep_timer_shake", "played_speed", "fast_rewind") })
        assertEquals(View.GONE, a.findViewById<View>(R.id.swipePlayerNotifi).visibility)
        // the screen shows what is stored
        val again = open(PlayerSettingsActivity::class.java)
        assertTrue(again.checked(R.id.bufferSize) && !again.checked(R.id.onlinePlayCaching))
        assertEquals("30 secs", again.shown(R.id.fastRewindText))
        assertTrue(again.shown(R.id.defaultPlayerSpeedText).endsWith("1.5x"))
        // the player streams past its cache now, and through it once caching is back on
        assertTrue(streamed(104, 10401, 1).second is OkHttpDataSourceFactory)
        again.tap(R.id.onlinePlayCaching)
        assertTrue(streamed(104, 10401, 1).second is CacheDataSourceFactory)
    }

    // G3 ------------------------------------------------------------------------------------------

    @Test
    fun storageSettingsListDownloadsWithSizesAndDeleteThemAndTheCache() {
        // chapters of some 1.6 MB each
        val frames = server.store.audio["medium"]!!.bytes
        // Repeats the medium audio's bytes 130 times, so each chapter the server sends is that
        // many times larger.
        server.store.audio["medium"] = AudioFile("long.mp3", ByteArray(frames.size * 130) { frames[it % frames.size] })
        Downloads.subscribe(server)
        queue(106)
        Downloads.runToEnd()
        assertTrue(downloaded(106))
        // 3 × 1024 × 1024 = 3,145,728 bytes in the okhttp cache folder, which the screen must show
        // as "3 Mb".
        File(app.cacheDir, "okhttp").apply { mkdirs() }.resolve("entry").writeBytes(ByteArray(3 * 1024 * 1024))
        val a = open(StorageSettingsActivity::class.java)
        assertEquals(booksDir().path, a.shown(R.id.storageDirText))
        assertEquals("3 Mb", a.shown(R.id.cacheSize))
        assertEquals("3 Mb", a.shown(R.id.booksSize))
        // Each downloaded book gets one card in this container; only book 106 was downloaded, so
        // it is child 0.
        val card = a.findViewById<LinearLayout>(R.id.booksSizesContainer).getChildAt(0)
        assertEquals("Orbit of Glass", card.findViewById<TextView>(R.id.book_title).text.toString())
        assertEquals("3 Mb", card.findViewById<TextView>(R.id.book_size).text.toString())

        // Deleting must remove the book's folder and clear it from both the downloaded and the
        // queued state. The container must also be left empty.
        card.findViewById<ImageButton>(R.id.delete_book).performClick()
        yes()
        assertFalse(File(booksDir(), "106").exists() || downloaded(106) || queued(106))
        assertEquals(0, a.findViewById<LinearLayout>(R.id.booksSizesContainer).childCount)
        // The cache deletion must empty the okhttp folder, and the label must then read "0 Mb".
        a.tap(R.id.deleteCache)
        yes()
        assertEquals("0 Mb", a.shown(R.id.cacheSize))
        assertFalse(File(app.cacheDir, "okhttp/entry").exists())
    }

    /**
     * Books stored under filesDir/books must be moved to whatever booksDir() now returns, and the
     * stored path and flags must follow.
     */
    @Test
    fun storageSwitchMovesDownloadedBooksToTheChosenStorage() {
        // the books were kept in an earlier folder; this device has one storage volume
        val old = File(app.filesDir, "books")
        settings.edit().putString("books_storage_dir", old.path).commit()
        Downloads.subscribe(server)
        queue(106)
        Downloads.runToEnd()
        assertTrue(File(old, "106/cover").exists())

        val a = open(StorageSettingsActivity::class.java)
        a.tap(R.id.storeOnSD)
        // The move runs off the main thread, so the test waits up to 10 s for the label to show
        // the new folder and for the old book folder to disappear.
        assertTrue(AppHost.waitFor(10000) { a.shown(R.id.storageDirText) == booksDir().path && !File(old, "106").exists() })
        assertEquals(booksDir().path, settings.getString("books_storage_dir", null))
        assertTrue(settings.getBoolean("storage_on_sdcard", false))
        // Checks both that the cover file arrived in the new folder and that the app's own record
        // still counts book 106 as downloaded.
        assertTrue(File(booksDir(), "106/cover").exists() && DownloadBooksInfo.isBookDownloaded(app, 106))
    }

    @Test
    fun storageOnAPhoneWithoutACard_isNotCalledTheCard_andTheSwitchWorksBeforeAnyDownload() {
        // On a device with a single volume, the chosen folder must be stored canonically and
        // storage_on_sdcard must be false.
        StorageChoiser(app).autoSetStorage()   // what the main screen does on the first start
        assertEquals(booksDir().canonicalPath, settings.getString("books_storage_dir", null))
        assertFalse(settings.getBoolean("storage_on_sdcard", true))
        // a folder that was never made: the wait ends and the device may sleep again
        settings.edit().putString("books_storage_dir", File(app.filesDir, "books").path).commit()
        val a = open(StorageSettingsActivity::class.java)
        a.tap(R.id.storeOnSD)
        // With nothing to move, the progress dialog must still close and the wake lock must be
        // released within 10 s.
        assertTrue(AppHost.waitFor(10000) { !ShadowDialog.getLatestDialog().isShowing && !ShadowPowerManager.getLatestWakeLock().isHeld })
        assertEquals(booksDir().path, settings.getString("books_storage_dir", null))
    }

    // G4 ------------------------------------------------------------------------------------------

    @Test
    fun notificationSwitchesReachTheServerAndTheTopic() {
        // The server-side record of user 1001, whose emailNotify and pushNotify fields the
        // switches must change.
        val me = server.store.users[1001]!!
        val a = open(NotificationSettingsActivity::class.java)
        // Both switches start on.
        assertTrue(a.checked(R.id.pushNotif) && a.checked(R.id.emailNotif))
        a.tap(R.id.emailNotif)
        // The email switch must change the server flag and the stored preference, both
        // asynchronously.
        assertTrue(AppHost.waitFor(10000) { !me.emailNotify && !settings.getBoolean("email_notifications", true) })
        a.tap(R.id.pushNotif)
        assertTrue(AppHost.waitFor(10000) { !me.pushNotify })
        val topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // the unsubscription waits in Firebase's queue: with no Play services here it never completes, so the
        // app, which stores the push state once the topic change is done, keeps the stored value as it was
        assertTrue(AppHost.waitFor(10000) { topics.getString("topic_operation_queue", "")!!.contains("U!basic_push_topic") })
        assertFalse(a.checked(R.id.pushNotif))

        // the server not answering: the switch and the stored value go back, and the user is told
        server.maintenance = true
        a.tap(R.id.emailNotif)
        // The failed request must flip the switch back, leave the stored value and the server flag
        // untouched, and show the connection error toast.
        assertTrue(AppHost.waitFor(10000) { !a.checked(R.id.emailNotif) })
        assertFalse(settings.getBoolean("email_notifications", true) || me.emailNotify)
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast())
    }

    // G5 ------------------------------------------------------------------------------------------

    @Test
    fun connectionSettingsDriveTheDownloads() {
        Downloads.subscribe(server)
        // Reports a mobile connection, so the default "only on Wi-Fi" rule must hold the queued
        // book back.
        AppHost.network(wifi = false)
        queue(106)
        // on a mobile connection nothing is downloaded while "only on Wi-Fi" is on (the default)
        Downloads.runToEnd()
        assertTrue(queued(106) && !downloaded(106))

        val a = open(ConnectionSettingsActivity::class.java)
        assertTrue(a.checked(R.id.onlyWifiDownload) && !a.checked(R.id.playOnlyDownloadedBooks))
        // All three quality labels start at "medium".
        assertEquals(listOf("medium", "medium", "medium"), listOf(a.shown(R.id.downloadQualityText), a.shown(R.id.onlineWifiQualityText), a.shown(R.id.onlineMobileQualityText)))
        a.tap(R.id.onlyWifiDownload)
        a.tap(R.id.downloadQuality)
        dialog().tapItem("low")
        assertEquals("low", a.shown(R.id.downloadQualityText))
        // The taps switched off Wi-Fi-only downloads and chose "low". The next run must therefore
        // download over mobile and fetch the low-quality file.
        assertFalse(settings.getBoolean("only_wifi_download", true))

        Downloads.runToEnd()
        assertTrue(downloaded(106))
        // Matching the downloaded track's SHA-256 to the server's "low" audio proves the quality
        // choice reached the download request.
        assertEquals(server.store.audio["low"]!!.sha256, HashUtils.sha256bytes(trackFile(106, 10601).readBytes()))
    }

    @Test
    fun streamQualityFollowsTheNetworkAndPlayOnlyDownloadedLocksOtherBooks() {
        val a = open(ConnectionSettingsActivity::class.java)
        a.tap(R.id.onlineWifiQuality)
        dialog().tapItem("high")
        a.tap(R.id.onlineMobileQuality)
        dialog().tapItem("low")
        a.tap(R.id.playOnlyDownloadedBooks)
        AppHost.network(wifi = false)
        // Under mobile the URI must point at the low file, and under Wi-Fi at the high file, per
        // the two choices just made.
        assertTrue(streamed(104, 10401, 1).first.mediaItem.playbackProperties!!.uri.path!!.endsWith("/10401/low.mp3"))
        AppHost.network(wifi = true)
        assertTrue(streamed(104, 10401, 1).first.mediaItem.playbackProperties!!.uri.path!!.endsWith("/10401/high.mp3"))

        // a book that is not downloaded says it will not play, and its start button is off
        val book = AppHost.launch(BookActivity::class.java, Intent().putExtra("book_id", 104L))
        // Waits for the chapter list to load, since the page fills it after fetching the book.
        assertTrue(AppHost.waitFor(15000) { book.findViewById<LinearLayout>(R.id.BookChapters).childCount > 0 })
        // With playOnlyDownloadedBooks on and book 104 not downloaded, the notice shows and the
        // start button is disabled.
        assertEquals(View.VISIBLE, book.findViewById<View>(R.id.play_only_downloaded_books_text).visibility)
        assertFalse(book.findViewById<View>(R.id.bookActivity_start_continue_list).isEnabled)
    }

    // G6 ------------------------------------------------------------------------------------------

    @Test
    @Config(shadows = [PlaybackDevice.SessionService::class, PlaybackDevice.Controller::class])
    fun autoActionsDecideHeadsetPlayAndDucking() {
        // Adds an MP3 decoder so the player can actually decode the served audio under
        // Robolectric.
        PlaybackDevice.addMp3Decoder()
        val player = AppHost.playerService()
        // The service's private player, read by reflection so its volume can be checked during
        // ducking.
        val exo = ReflectionHelpers.getField<SimpleExoPlayer>(player, "exoPlayer")
        val book = AppHost.launch(BookActivity::class.java, Intent().putExtra("book_id", 104L))
        assertTrue(AppHost.waitFor(15000) { book.findViewById<LinearLayout>(R.id.BookChapters).childCount > 0 })
        // Null while the book page's media controller is not yet connected.
        fun state() = book.mMediaController?.playbackState?.state
        // Sends the broadcast, then runs the looper for 300 ms so the receivers can act. The
        // lambda always returns false, so this only waits.
        fun plug(action: String, extra: String, value: Int) { app.sendBroadcast(Intent(action).putExtra(extra, value)); play(300) { false } }
        // ACTION_HEADSET_PLUG with state 1 means plugged in. The A2DP action with state 2 is
        // BluetoothProfile.STATE_CONNECTED.
        val headset = arrayOf("android.intent.action.HEADSET_PLUG", "state")
        val a2dp = arrayOf("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED", "android.bluetooth.profile.extra.STATE")
        val focus = shadowOf(app.getSystemService(AudioManager::class.java))

        book.tap(R.id.bookActivity_start_continue_list)
        assertTrue(play { state() == PlaybackStateCompat.STATE_PLAYING })
        // by default a notification's sound ducks the player, and a headset does not start it
        focus.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, exo.volume)
        focus.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        book.tap(R.id.playerBar_play_pause)
        assertTrue(play { state() == PlaybackStateCompat.STATE_PAUSED })
        plug(headset[0], headset[1], 1)
        plug(a2dp[0], a2dp[1], 2)
        // Both auto-play options are off by default, so neither connection may resume the paused
        // player.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())

        val s = open(AutoactionsSettingsActivity::class.java)
        assertTrue(!s.checked(R.id.autoPlayHeadset) && !s.checked(R.id.autoPlayA2dp) && s.checked(R.id.miffleSoundWhenNotif))
        // One tap each turns both auto-play options on and ducking off.
        for (id in listOf(R.id.autoPlayHeadset, R.id.autoPlayA2dp, R.id.miffleSoundWhenNotif)) s.tap(id)
        assertEquals(mapOf("auto_play_headset" to true, "auto_play_a2dp" to true, "miffle_sound_when_notif" to false),
            settings.all.filterKeys { it in listOf("auto_play_headset", "auto_play_a2dp", "miffle_sound_when_notif") })
        plug(headset[0], headset[1], 1)
        assertTrue(play { state() == PlaybackStateCompat.STATE_PLAYING })
        focus.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // With ducking off, the same focus loss must leave the volume at 1f.
        assertEquals(1f, exo.volume)
        book.tap(R.id.playerBar_play_pause)
        assertTrue(play { state() == PlaybackStateCompat.STATE_PAUSED })
        // From a pause, an A2DP connection alone must now start playback.
        plug(a2dp[0], a2dp[1], 2)
        assertTrue(play { state() == PlaybackStateCompat.STATE_PLAYING })
    }

    /** Runs the main looper in device time (the player's own thread goes on) until [done]. */
    private fun play(ms: Long = 20000, done: () -> Boolean): Boolean {
        // The deadline is in wall-clock time, because the player's own thread runs in real time,
        // not on the paused looper.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Advances the main looper by 20 ms of its time, then checks done. The 5 ms sleep lets
            // the player thread make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(5)
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done()
    }
}
