/*
 * Runs whole playback scenarios the way a user or a car browser would: each test opens book pages
 * through AppHost, taps their views or sends session commands, then waits with play() or
 * AppHost.waitFor until the media controller, the service's player, the stub server's store or the
 * preferences show the outcome. setUp must run in its order: decoder, server, database, sign-in
 * and sync, so books 101 and 104 and their tracks exist before any page opens. Device time only
 * moves when the main looper is idled, so every wait for the player, a timer or a sync goes
 * through it.
 */
package com.alvolia.andrapp

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper
import com.alvolia.andrapp.database.ops.DBContract
import com.alvolia.andrapp.database.ops.DBUpdates
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.HashUtils
import com.alvolia.stubserver.AudioFile
import com.alvolia.stubserver.BookmarkRec
import com.alvolia.stubserver.StubServer
import com.alvolia.stubserver.Subscription
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.URL
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Playback (JOBS D1–D6): the screens and Android Auto drive MediaPlaybackService through its media session. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackDevice.SessionService::class, PlaybackDevice.Controller::class])
class PlaybackJobsTest {
    /**
     * A fresh server is started in each setUp; tests read and edit its store directly, and one
     * test stops it early to take the network away.
     */
    private lateinit var server: StubServer
    /**
     * A getter, so each use reads AppHost.app at the time of the call.
     */
    private val app get() = AppHost.app
    private val playing = PlaybackStateCompat.STATE_PLAYING

    @Before fun setUp() {
        // Has to come before the service builds its player, so ExoPlayer's decoder lookup finds an
        // audio/mpeg decoder instead of a stale cached answer.
        PlaybackDevice.addMp3Decoder()
        server = AppHost.start()
        // what the splash screen and the sign-in screen do first: the database, the token, my books (101, 104)
        DBUpdates.run(app, JWTDBHelper(app).writableDatabase, 0, DBContract.DB_VERSION)
        AppHost.signIn()
        UserSyncProcessing(app).sync()
        // Up to 15 s for the sync to store the four tracks of book 104; the tests rely on their
        // ids 10401 to 10404.
        assertTrue(AppHost.waitFor(15000) { TracksDBHelper(app).readAllByBook(104).size == 4 })
    }

    @After fun tearDown() {
        // Taken from AppHost, so the same service instance the tests drove is destroyed.
        service().onDestroy()   // the process ends: its player goes with it
        server.stop()
    }

    // ---- the jobs

    @Test fun playsABookAndItsChaptersFromTheBookPage() {
        // With a 1 s step, rewind and fast-forward move 1000 ms: paused at p = 2500 they give 1500
        // then 2500; at p = 600 the rewind clamps to 0 and fast-forward gives 1000.
        prefs("UserSettings").edit().putInt("fast_rewind", 1).commit()   // the player settings' step (s), 1 s for these short chapters
        val a = book(104)
        assertEquals(a.getString(R.string.start_listening), a.shown(R.id.bookActivity_start_continue_list))
        a.tap(R.id.bookActivity_start_continue_list)
        // Track ids are the book id times 100 plus the chapter number, so 10401 is chapter 1 of
        // book 104.
        assertTrue(play { a.state() == playing && a.track() == 10401L })
        assertEquals("The Body", a.shown(R.id.playerBar_track_name))
        assertEquals("Murder at Elm Lane", a.shown(R.id.playerBar_book_title))
        assertEquals("The Body", a.shown(R.id.playerBig_chapter_name))
        // A moving seek bar shows that position updates reach the player bar, not only the state.
        assertTrue(play { a.findViewById<SeekBar>(R.id.playerBar_progress).progress > 0 })

        a.tap(R.id.playerBar_play_pause)
        assertTrue(play { a.state() == PlaybackStateCompat.STATE_PAUSED })
        assertEquals(a.getString(R.string.player_btn_play), a.findViewById<View>(R.id.playerBar_play_pause).contentDescription)
        // Read after the pause so the position cannot move between the rewind and fast-forward
        // checks.
        val p = a.position()
        a.tap(R.id.playerBig_track_rew)
        assertTrue(play { a.position() == maxOf(p - 1000, 0) })
        a.tap(R.id.playerBig_track_ff)
        assertTrue(play { a.position() == maxOf(p - 1000, 0) + 1000 })

        // chapter() counts from 1, so this is the third row of the chapter list.
        a.chapter(3).findViewById<View>(R.id.chapter_status_play).performClick()
        assertTrue(play { a.state() == playing && a.track() == 10403L })
        assertEquals("The Letter", a.shown(R.id.playerBar_track_name))
        a.tap(R.id.playerBig_track_next)
        assertTrue(play { a.state() == playing && a.track() == 10404L })
        a.tap(R.id.playerBig_track_prev)
        assertTrue(play { a.state() == playing && a.track() == 10403L })
    }

    @Test fun serviceSavesThePositionGoesOnAndMarksTheBookListened() {
        val a = book(101)   // the server had me in chapter 2 at 0:02
        assertEquals(a.getString(R.string.continue_listening), a.shown(R.id.bookActivity_start_continue_list))
        a.tap(R.id.bookActivity_start_continue_list)
        // A position of at least 1000 ms shows playback resumed near the saved 0:02 in chapter 2,
        // not from its start.
        assertTrue(play { a.state() == playing && a.track() == 10102L && a.position() >= 1000 })
        a.tap(R.id.playerBar_play_pause)
        assertTrue(play { a.state() == PlaybackStateCompat.STATE_PAUSED })
        // Positions are saved in whole seconds, so 3400 ms compares as 3.
        val s = a.position() / 1000
        // Both the local row and the server's record must show the same chapter and second within
        // 10 s.
        assertTrue(AppHost.waitFor(10000) {
            UserSavedPositionDBHelper(app).read(101)?.let { it.track_id == 10102L && it.position.toLong() == s } == true &&
                server.store.positions.any { it.userId == 1001L && it.bookId == 101L && it.trackId == 10102L && it.position.toLong() == s }
        })

        // Resuming lets chapter 2 run into 10103, the last of the book's three chapters; its end
        // stops playback, marks the book listened and removes the saved position.
        a.tap(R.id.playerBar_play_pause)
        assertTrue(play { a.track() == 10103L })
        assertTrue(play(40000) { a.state() == PlaybackStateCompat.STATE_STOPPED })
        assertTrue(ListenedBooksDBHelper(app).checkListened(101))
        assertNull(UserSavedPositionDBHelper(app).read(101))
    }

    @Test fun sleepTimerStopsPlaybackAndAShakeExtendsIt() {
        prefs("UserSettings").edit().putBoolean("sleep_timer_shake", true).commit()
        // Longer chapters so playback is still running when the five-minute timer ends.
        longAudio()
        val sensors = shadowOf(service().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        val a = book(104)
        a.tap(R.id.bookActivity_start_continue_list)
        assertTrue(play { a.state() == playing })
        a.tap(R.id.sleepTimer)
        dialog().tapItem("5 mins")
        // Each pass moves device time by 1 s; "0:04:4" matches 4:40 to 4:49, so 11 to 20 seconds
        // have passed.
        assertTrue(play(step = 1000) { a.shown(R.id.sleepTimerText).startsWith("0:04:4") })

        // a shake (after the first seconds) adds the chosen time again
        val t0 = 1_000_000_000L
        for (i in 0 until 40) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(floatArrayOf(20f, 0f, 0f)).setTimestamp(t0 + i * 10_000_000L).build())
        // The remaining 4:4x plus another five minutes reads 0:09:xx.
        assertTrue(play(step = 1000) { a.shown(R.id.sleepTimerText).startsWith("0:09:") })

        // Up to 60 s of real time, one device second per pass, until 10 to 19 seconds are left;
        // playback must still be running then.
        assertTrue(play(60000, step = 1000) { a.shown(R.id.sleepTimerText).startsWith("0:00:1") })
        assertEquals(playing, a.state())
        assertTrue(play(step = 1000) { a.state() == PlaybackStateCompat.STATE_STOPPED })
        assertEquals(1f, service().exo().volume)   // the fade-out ends with the timer
        assertTrue(sensors.listeners.isEmpty())   // and so does listening for shakes
        assertFalse(ListenedBooksDBHelper(app).checkListened(104))
        // After the stop the service answers the timer query with result code 0.
        assertEquals(0, askService(a, "GET_SLEEP_TIMER_TIME").first)

        // a new timer after the stop runs, at one second a second
        a.tap(R.id.bookActivity_start_continue_list)
        assertTrue(play { a.state() == playing })
        a.tap(R.id.sleepTimer)
        dialog().tapItem("5 mins")
        assertTrue(play(step = 1000) { a.shown(R.id.sleepTimerText).startsWith("0:04:5") })
        // Seconds left as the service reports them, read from the "time" key of its reply.
        val left = askService(a, "GET_SLEEP_TIMER_TIME").second!!.getInt("time")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten idled seconds must take off 9 to 11 of them; with left = 295 the reply must be 284
        // to 286.
        assertTrue(askService(a, "GET_SLEEP_TIMER_TIME").second!!.getInt("time") in (left - 11)..(left - 9))
    }

    @Test fun playbackOutlastsAPlayerErrorAndAShortFocusLoss() {
        longAudio()
        val a = book(104)
        a.tap(R.id.bookActivity_start_continue_list)
        assertTrue(play { a.state() == playing && a.position() >= 1000 })
        // the player fails: the service reloads the chapter and plays on
        val failed = service().exo()
        // Calls the player listener directly with a source error, as ExoPlayer reports a failed
        // read.
        service().onPlayerError(ExoPlaybackException.createForSource(IOException("reset")))
        // Compared by identity: the service must hold a new player, set to play, after the reload.
        assertTrue(play { service().exo() !== failed && service().exo().playWhenReady && a.state() == playing })
        // another app takes the focus; I play again within the 30 seconds, and it plays on after them
        service().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(play { a.state() == PlaybackStateCompat.STATE_PAUSED })
        a.tap(R.id.playerBar_play_pause)
        assertTrue(play { a.state() == playing })
        // Idles past the 30-second window so any delayed action from the focus loss would already
        // have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35))
        assertEquals(playing, a.state())
    }

    @Test fun chosenSpeedIsAppliedAndReportedBack() {
        prefs("UserSettings").edit().putFloat("played_speed", 1.25f).commit()   // the player settings' default speed
        // Captured before playing; the later checks read this same instance, so the service keeps
        // one player across chapters.
        val exo = service().exo()
        val a = book(104)
        a.tap(R.id.bookActivity_start_continue_list)
        // The page shows the speed as a number followed by "x", for example "1.25x".
        assertTrue(play { a.state() == playing && a.shown(R.id.playedSpeedText) == "1.25x" })
        assertEquals(1.25f, exo.playbackParameters.speed)

        a.tap(R.id.playedSpeed)
        dialog().tapItem("1.5x speed")
        assertTrue(play { exo.playbackParameters.speed == 1.5f })
        assertEquals("1.5x", a.shown(R.id.playedSpeedText))
        // kept on the next chapter, and a new screen's player asks the service for it
        a.tap(R.id.playerBig_track_next)
        assertTrue(play { a.state() == playing && a.track() == 10402L })
        assertEquals(1.5f, exo.playbackParameters.speed)
        // A page opened after the change has no speed of its own and must take it from the
        // service.
        val b = book(101)
        assertTrue(play { b.shown(R.id.playedSpeedText) == "1.5x" })
    }

    @Test fun bookmarkAddedWhileListeningReachesTheServerAndTheList() {
        val a = book(104)
        a.tap(R.id.bookActivity_start_continue_list)
        assertTrue(play { a.state() == playing && a.position() >= 1000 })
        a.tap(R.id.playerBar_play_pause)
        assertTrue(play { a.state() == PlaybackStateCompat.STATE_PAUSED })
        // The bookmark's position is stored in seconds too, so it must equal this s.
        val s = a.position() / 1000

        a.tap(R.id.addBookmark)
        val d = dialog()
        d.getInputField().setText("The clue")
        d.getActionButton(WhichButton.POSITIVE).performClick()
        // The toast appears only after the bookmark request has been answered.
        assertTrue(AppHost.waitFor(10000) { ShadowToast.getTextOfLatestToast() == a.getString(R.string.bookmark_added) })
        val bm = server.store.bookmarks.values.single { it.title == "The clue" }
        // The bookmark carries the user, book, playing chapter and paused second.
        assertEquals(listOf(1001L, 104L, 10401L, s), listOf(bm.userId, bm.bookId, bm.trackId, bm.position))

        a.tap(R.id.allBookmarks)
        // The bookmarks list is a dialog, searched through all its text views.
        assertTrue(AppHost.waitFor(10000) { dialog().texts().contains("The clue") })
    }

    @Test fun mediaBrowserListsMyBooksAndTracksAndPlaysAMediaId() {
        val service = service()
        val cn = ComponentName(app, MediaPlaybackService::class.java)
        // the device hands a browser (Android Auto) the service's browser binder
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(cn),
            cn, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        var connected = false
        val browser = MediaBrowserCompat(app, cn, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() { connected = true }
        }, null)
        browser.connect()
        assertTrue(AppHost.waitFor { connected })
        // The browse root id is the app name string.
        assertEquals(app.getString(R.string.app_name), browser.root)

        assertEquals(setOf("book_101", "book_104"), children(browser, browser.root).map { it.mediaId }.toSet())
        // my place in 101 (chapter 2) comes first as "continue"
        val tracks = children(browser, "book_101")
        // The "continue" item comes before the three chapters, which follow in order.
        assertEquals(listOf("continue", "10101", "10102", "10103"), tracks.map { it.mediaId })
        assertEquals(app.getString(R.string.continue_listening), tracks[0].description.title)

        val car = MediaControllerCompat(app, browser.sessionToken)
        // The item's own extras are passed back, as a car browser would.
        car.transportControls.playFromMediaId(tracks[3].mediaId, tracks[3].description.extras)
        assertTrue(play { car.playbackState?.state == playing && car.metadata?.getLong("track_id") == 10103L })
        car.transportControls.playFromMediaId("continue", tracks[0].description.extras)
        assertTrue(play { car.playbackState?.state == playing && car.metadata?.getLong("track_id") == 10102L })
        // A search for the book's title starts book 104 at its first chapter.
        car.transportControls.playFromSearch("elm lane", null)
        assertTrue(play { car.playbackState?.state == playing && car.metadata?.getLong("track_id") == 10401L })

        // an empty library: the server's book 19 is offered
        BooksBDHelper(app).clear()
        assertEquals(listOf("book_19"), children(browser, browser.root).map { it.mediaId })
    }

    // ---- rules and error paths

    @Test fun subscribersDownloadedBooksPlayFromTheirFilesWithTheServerGone() {
        // The server gives this user an active subscription, and the billing check must accept it
        // before files are read.
        server.store.userByEmail("listener@example.com")!!.subscription = Subscription("com.alvolia.andrapp.premium", "2031-05-04 10:00:00", false, false)
        assertTrue(BillingOps(app).fullCheck())
        // downloaded books as the download service leaves them: track files named by hash, AES/CTR with an
        // "enc" marker in the book's folder (104) or plain (101), and the downloaded flag
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        // Key and IV are the bytes of two resource strings; CTR without padding keeps the
        // encrypted file the same length as the MP3.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(app.getString(R.string.encsec).toByteArray(), "AES"),
            IvParameterSpec(app.getString(R.string.enciv).toByteArray()))
        val mp3 = server.store.audio["medium"]!!.bytes
        for ((id, count, audio) in listOf(Triple(104, 4, cipher.doFinal(mp3)), Triple(101, 3, mp3))) {
            val dir = File(app.getExternalFilesDir("").toString() + "/books/$id").apply { mkdirs() }
            // Each name is the SHA-1 of book id, track id and chapter number joined as text: for
            // book 104, chapter 2 that is "104" + 10402 + 2 = "104104022".
            for (n in 1..count) File(dir, HashUtils.sha1("$id" + (id * 100 + n) + n)).writeBytes(audio)
            // The cover is fetched while the server is still up.
            File(dir, "cover").writeBytes(URL("${server.url}/storage/covers/book/$id.png").readBytes())
            if (id == 104) File(dir, "enc").writeText("")
            prefs("DownloadedBooks").edit().putBoolean("$id", true).commit()
        }
        // Both pages open before the server stops, since book() waits for the chapter list.
        val a = book(104)
        val b = book(101)
        server.stop()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        a.tap(R.id.bookActivity_start_continue_list)
        // A position above 0 shows the encrypted file was decoded and played with no network.
        assertTrue(play { a.state() == playing && a.track() == 10401L && a.position() > 0 })
        assertEquals("The Body", a.shown(R.id.playerBar_track_name))
        b.tap(R.id.bookActivity_start_continue_list)
        // Book 101 resumes at its saved chapter 2, read from plain files.
        assertTrue(play { b.state() == playing && b.track() == 10102L && b.position() > 0 })
    }

    @Test fun subscribersBookAndOfflineBookDoNotPlay() {
        // a subscribers' book for a free user: the prompt, whose button leads to the plans
        val b = book(102)
        // Book 102 is for subscribers; its first chapter triggers the prompt instead of playback.
        b.chapter(1).findViewById<View>(R.id.chapter_status_play).performClick()
        val d = dialog()
        assertTrue(d.texts().contains(b.getString(R.string.newbooks_only_for_subs)))
        d.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(SubsListActivity::class.java.name, AppHost.nextStarted()?.component?.className)
        // Null state means nothing reached the session.
        assertNull(b.state())

        // not downloaded and no network: nothing plays, and the page says why, from the button or a chapter
        val a = book(104)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Both entry points must give the same message; the toast is reset first so the previous
        // one cannot satisfy the check.
        for (tap in listOf({ a.tap(R.id.bookActivity_start_continue_list) }, { a.chapter(2).findViewById<View>(R.id.chapter_status_play).performClick() })) {
            ShadowToast.reset()
            tap()
            assertTrue(play(5000) { ShadowToast.getTextOfLatestToast() == a.getString(R.string.no_connection_no_book_offline_message) })
            // The progress bar must be hidden again after the refusal.
            assertEquals(View.GONE, a.longOpsProgressBar.visibility)
        }
        assertNull(a.state())
    }

    @Test fun freeUsersPlayAfterFivePlaysShowsTheInterstitialThenPlays() {
        // At five counted plays the next tap shows the interstitial instead of playing.
        prefs("AppCache").edit().putInt("play_ads_counter", 5).commit()   // five counted plays before
        val page = Robolectric.buildActivity(BookActivity::class.java, Intent(app, BookActivity::class.java).putExtra("book_id", 104L)).setup()
        val a = page.get()
        assertTrue(AppHost.waitFor(15000) { a.findViewById<LinearLayout>(R.id.BookChapters).childCount > 0 })
        a.tap(R.id.bookActivity_start_continue_list)
        assertTrue(play(5000) { a.longOpsProgressBar.visibility == View.GONE })
        // Showing the ad resets the counter to 0.
        assertEquals(0, prefs("AppCache").getInt("play_ads_counter", -1))
        assertNull(a.state())
        // the ad's screen has closed over the page, which resumes; the next tap plays
        page.pause().resume()
        a.tap(R.id.bookActivity_start_continue_list)
        assertTrue(play { a.state() == playing })
    }

    @Test fun bookmarkFromTheNotificationAndTheFreeLimit() {
        val a = book(104)
        a.tap(R.id.bookActivity_start_continue_list)
        assertTrue(play { a.state() == playing && a.position() >= 1000 })
        val service = service()
        val notes = shadowOf(service.getSystemService(NotificationManager::class.java))
        // Text of notification id 1, the service's playback notification.
        fun note() = notes.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

        // the notification's Bookmark action: the book's title and the time, added on the server
        app.sendBroadcast(Intent("com.alvolia.andrapp.ADD_NEW_BOOKMARK"))
        assertTrue(AppHost.waitFor(10000) { note() == app.getString(R.string.bookmark_added) })
        val bm = server.store.bookmarks.values.single { it.userId == 1001L && it.bookId == 104L }
        // "0:00:0" means the bookmark was taken under ten seconds into the chapter.
        assertTrue(bm.title.startsWith("Murder at Elm Lane 0:00:0"))
        assertEquals(10401L, bm.trackId)

        // a free user with five bookmarks (as the server counts them) gets the subscription prompt both ways
        for (i in 1..3) server.store.bookmarks[9000L + i] = BookmarkRec(9000L + i, "x$i", 1001L, 101L, 10101L, 0L, "x$i", "", bm.createdAt, bm.createdAt)
        UserSyncProcessing(app).sync()
        // The app takes its count from the sync, stored under AppStates.
        assertTrue(AppHost.waitFor(10000) { prefs("AppStates").getInt("user_bookmarks_count", 0) == 5 })
        app.sendBroadcast(Intent("com.alvolia.andrapp.ADD_NEW_BOOKMARK"))
        // At the limit the notification shows the prompt instead of adding a bookmark.
        assertTrue(AppHost.waitFor { note() == app.getString(R.string.bookmark_subs_message) })
        a.tap(R.id.addBookmark)
        val d = dialog()
        assertTrue(d.texts().contains(a.getString(R.string.bookmark_subs_message)))
        d.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(SubsListActivity::class.java.name, AppHost.nextStarted()?.component?.className)
        // The server still has 5, so neither path added one.
        assertEquals(5, server.store.bookmarks.values.count { it.userId == 1001L })
    }

    // ---- helpers

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Runs the main looper in [step] ms of device time at a time (timers, the player's thread) until [done]. */
    private fun play(ms: Long = 20000, step: Long = 20, done: () -> Boolean): Boolean {
        // The deadline is in real time; how much device time passes depends on how many steps fit
        // into it.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Runs every main-looper task due in the next step ms of device time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            if (done()) return true
            // Lets background threads, such as the player's, do work between steps.
            Thread.sleep(5)
        }
        // One last check, so a condition met right at the deadline still counts.
        return done()
    }

    private fun book(id: Long): BookActivity {
        // The page opens with the book id as its extra; it is ready once its chapter rows are
        // filled.
        val a = AppHost.launch(BookActivity::class.java, Intent().putExtra("book_id", id))
        assertTrue(AppHost.waitFor(15000) { a.findViewById<LinearLayout>(R.id.BookChapters).childCount > 0 })
        return a
    }

    /**
     * Null when the page has no controller yet or no state, which the tests take as nothing
     * playing.
     */
    private fun BookActivity.state() = mMediaController?.playbackState?.state
    private fun BookActivity.track() = mMediaController?.metadata?.getLong("track_id")
    private fun BookActivity.shown(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Fails the test unless a click listener handled the tap.
     */
    private fun BookActivity.tap(id: Int) = assertTrue(findViewById<View>(id).performClick())
    /**
     * n counts from 1.
     */
    private fun BookActivity.chapter(n: Int): View = findViewById<LinearLayout>(R.id.BookChapters).getChildAt(n - 1)

    /** The service's position (ms) as its clients read it: refreshed by the UPD_POSITION command. */
    private fun BookActivity.position(): Long {
        // The service only refreshes the reported position when asked with this command.
        mMediaController!!.sendCommand("UPD_POSITION", null, null)
        // A condition that is never met, so this only lets up to 200 ms pass for the new state to
        // arrive.
        AppHost.waitFor(200) { false }
        return mMediaController!!.playbackState.position
    }

    private fun askService(a: BookActivity, command: String): Pair<Int, Bundle?> {
        var reply: Pair<Int, Bundle?>? = null
        // The reply is delivered on the main looper, which waitFor must idle for it to arrive.
        a.mMediaController!!.sendCommand(command, null, object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(code: Int, data: Bundle?) { reply = code to data }
        })
        AppHost.waitFor { reply != null }
        // Throws if no reply came before waitFor gave up.
        return reply!!
    }

    private fun service() = AppHost.playerService()

    /**
     * Reads the private field each time, so after a reload it returns the new player.
     */
    private fun MediaPlaybackService.exo() =
        MediaPlaybackService::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(this) as SimpleExoPlayer

    /** Chapters that outlast a sleep timer: the server's audio made some 13 minutes long. */
    private fun longAudio() {
        // The first part of the medium file, repeated 250 times back to back, so the file is 250
        // times that part's length.
        val frames = server.store.audio["medium"]!!.head(3600)
        server.store.audio["medium"] = AudioFile("long.mp3", ByteArray(frames.size * 250) { frames[it % frames.size] })
    }

    private fun children(browser: MediaBrowserCompat, id: String): List<MediaBrowserCompat.MediaItem> {
        var items: List<MediaBrowserCompat.MediaItem>? = null
        // The subscription callback fills items once the service has sent the children.
        browser.subscribe(id, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) { items = children }
        })
        assertTrue(AppHost.waitFor(15000) { items != null })
        // Unsubscribes so a later call for the same id gets a fresh callback.
        browser.unsubscribe(id)
        return items!!
    }

    /**
     * The cast fails if the latest dialog is not a MaterialDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Depth-first, each view before its children.
     */
    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun Dialog.texts() = views(window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    /**
     * Waits for the item to be shown, then clicks the parent of its text view, the row that takes
     * the click.
     */
    private fun Dialog.tapItem(text: String) {
        assertTrue(AppHost.waitFor { texts().contains(text) })
        (views(window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }.parent as View).performClick()
    }
}
