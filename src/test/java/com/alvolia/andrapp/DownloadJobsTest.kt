package com.alvolia.andrapp

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alvolia.andrapp.Downloads.booksDir
import com.alvolia.andrapp.Downloads.downloaded
import com.alvolia.andrapp.Downloads.queue
import com.alvolia.andrapp.Downloads.queued
import com.alvolia.andrapp.Downloads.trackFile
import com.alvolia.andrapp.audio.EncryptedDataSource
import com.alvolia.andrapp.audio.getTrackMediaDataBundle
import com.alvolia.andrapp.audio.getTrackPlayResource
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.ops.DBContract
import com.alvolia.andrapp.database.ops.DBUpdates
import com.alvolia.andrapp.services.DownloadBookServices
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.DownloadBooksInfo
import com.alvolia.andrapp.utils.HashUtils
import com.alvolia.stubserver.StubServer
import com.alvolia.stubserver.Subscription
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Issue 14 (JOBS.md F1–F2): downloading a book for offline listening, and removing it. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    private lateinit var server: StubServer
    private val app get() = AppHost.app
    private val audio get() = server.store.audio["medium"]!!

    @Before fun setUp() { server = Downloads.start() }
    @After fun tearDown() { server.stop() }

    private fun subscribe(plan: String = "com.alvolia.andrapp.premium") = Downloads.subscribe(server, plan)
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence("android.text").toString() }

    private fun open(bookId: Long): BookActivity {
        val a = AppHost.launch(BookActivity::class.java, Intent().putExtra("book_id", bookId))
        check(AppHost.waitFor(15000) { a.book != null && a.bookContent.visibility == View.VISIBLE }) { "book page did not load" }
        return a
    }

    private fun menuDialog(a: BookActivity, item: Int): MaterialDialog {
        shadowOf(a).clickMenuItem(item)
        check(AppHost.waitFor(10000) { a.dialogs.any { it.isShowing } }) { "no dialog" }
        return a.dialogs.last { it.isShowing }
    }

    private fun dialogTexts(d: MaterialDialog): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(d.view)
        return out
    }

    /** The download service's start intent, once the app has asked for it (other services are passed over). */
    private fun startedDownload(timeoutMs: Long = 10000): Intent? {
        var found: Intent? = null
        AppHost.waitFor(timeoutMs) {
            found = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == DownloadBookServices::class.java.name }
            found != null
        }
        return found
    }

    private fun serviceDone() = !File(app.filesDir, "downloads.lock").exists()

    /** What the player reads of a track: the source the app's getTrackPlayResource builds, opened at [position]. */
    private fun played(trackId: Long, position: Long = 0): Pair<DataSource, ByteArray> {
        val bundle = getTrackMediaDataBundle(app).execute(trackId).get()
        val source = getTrackPlayResource(app, SimpleCache(File(app.cacheDir, "play-${System.nanoTime()}"), NoOpCacheEvictor())).getResource(bundle)!!
        val ds = ReflectionHelpers.getField<DataSource.Factory>(source, "dataSourceFactory").createDataSource()
        ds.open(DataSpec.Builder().setUri(source.mediaItem.playbackProperties!!.uri).setPosition(position).build())
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (true) { val n = ds.read(buf, 0, buf.size); if (n < 0) break; out.write(buf, 0, n) }
        ds.close()
        return ds to out.toByteArray()
    }

    /** Holds the server's next answer once [ready] holds, until the returned latch is released. */
    private fun holdServerWhen(held: CountDownLatch, ready: () -> Boolean): CountDownLatch {
        val release = CountDownLatch(1)
        val clock = server.store.clock
        server.store.clock = { if (release.count > 0 && ready()) { held.countDown(); release.await(30, TimeUnit.SECONDS) }; clock() }
        return release
    }

    /** Presses an action of the service's progress notification. */
    private fun press(service: DownloadBookServices, title: Int) {
        shadowOf(service).lastForegroundNotification.actions.first { it.title == app.getString(title) }.actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    // F1 ------------------------------------------------------------------------------------------

    @Test
    fun downloadsASubscriberBookFromTheBookPageAndPlaysItEncrypted() {
        subscribe()
        val a = open(102)
        menuDialog(a, R.id.download_book).getActionButton(WhichButton.POSITIVE).performClick()
        val start = startedDownload()!!
        assertTrue(AppHost.waitFor(5000) { a.findViewById<TextView>(R.id.downloadingIndicator).visibility == View.VISIBLE })
        Downloads.run(start)
        assertTrue(AppHost.waitFor(30000) { downloaded(102) })

        // every track under its hashed name, encrypted at the served size, which the player's source
        // decrypts to the served bytes (from the start, and from a seek); the cover and the mark
        val tracks = TracksDBHelper(app).readAllByBook(102)
        assertEquals(2, tracks.size)
        for (t in tracks) {
            assertEquals(audio.size, trackFile(102, t.id).length())
            val (source, bytes) = played(t.id)
            assertTrue(source is EncryptedDataSource)
            assertEquals(audio.sha256, HashUtils.sha256bytes(bytes))
        }
        assertEquals(audio.bytes.copyOfRange(1000, audio.bytes.size).toList(), played(tracks[1].id, 1000).second.toList())
        assertTrue(File(booksDir(), "102/enc").exists() && File(booksDir(), "102/cover").length() > 0)
        // the book page heard of it: downloaded, and its menu offers the removal
        assertTrue(AppHost.waitFor(5000) { a.findViewById<TextView>(R.id.downloadedIndicator).visibility == View.VISIBLE })
        assertTrue(shadowOf(a).optionsMenu.findItem(R.id.remove_downloaded_book).isVisible)
    }

    // F2 ------------------------------------------------------------------------------------------

    @Test
    fun removesADownloadFromTheBookPage() {
        subscribe()
        queue(106)
        Downloads.runToEnd()
        assertTrue(downloaded(106))
        val a = open(106)
        menuDialog(a, R.id.remove_downloaded_book).getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(AppHost.waitFor(10000) { !a.is_book_downloaded && a.findViewById<TextView>(R.id.downloadedIndicator).visibility == View.GONE })
        assertFalse(File(booksDir(), "106").exists() || downloaded(106) || queued(106))
        assertTrue(shadowOf(a).optionsMenu.findItem(R.id.download_book).isVisible)
    }

    // rules and error paths -----------------------------------------------------------------------

    @Test
    fun onlyFullSubscribersMayDownload() {
        // a free user is offered the plans
        val free = open(106)
        val d = menuDialog(free, R.id.download_book)
        assertTrue(dialogTexts(d).contains(app.getString(R.string.not_available_in_free)))
        d.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(SubsListActivity::class.java.name, AppHost.nextStarted()!!.component!!.className)
        // a lite plan may not download a subscriber book
        subscribe("com.alvolia.andrapp.lite")
        val lite = open(102)
        assertTrue(dialogTexts(menuDialog(lite, R.id.download_book)).contains(app.getString(R.string.download_not_mess_for_ads_subs)))
        assertNull(startedDownload(1000))
    }

    @Test
    fun laterKeepsTheBookQueuedAndTheNextRunFinishesItPlain() {
        subscribe()
        queue(101)
        val first = trackFile(101, 10101)
        val held = CountDownLatch(1)
        val release = holdServerWhen(held) { first.length() == audio.size }
        val run = Downloads.run()
        assertTrue(held.await(30, TimeUnit.SECONDS))
        press(run.get(), R.string.later)
        release.countDown()
        assertTrue(AppHost.waitFor(30000) { serviceDone() })
        assertTrue(queued(101) && !downloaded(101) && !DownloadBooksInfo.checkIfAllBooksDownloaded(app))
        assertFalse(trackFile(101, 10102).exists())
        run.destroy()

        // the next start (the worker's) downloads the rest; a free book is stored as served
        Downloads.runToEnd()
        assertTrue(downloaded(101))
        for (t in listOf(10101L, 10102L, 10103L)) assertEquals(audio.sha256, HashUtils.sha256bytes(trackFile(101, t).readBytes()))
        assertFalse(File(booksDir(), "101/enc").exists())
        val (source, bytes) = played(10102)
        assertTrue(source is FileDataSource)
        assertEquals(audio.sha256, HashUtils.sha256bytes(bytes))
        assertTrue(notes().any { it.contains(app.getString(R.string.download_successfull)) })
    }

    @Test
    fun cancelDropsTheBookAndItsFiles() {
        subscribe()
        queue(104)
        val held = CountDownLatch(1)
        val release = holdServerWhen(held) { trackFile(104, 10401).length() == audio.size }
        val run = Downloads.run()
        assertTrue(held.await(30, TimeUnit.SECONDS))
        press(run.get(), R.string.cancel)
        release.countDown()
        assertTrue(AppHost.waitFor(30000) { serviceDone() && !queued(104) })
        assertFalse(downloaded(104) || File(booksDir(), "104").exists())
    }

    @Test
    fun tracksTheServerRefusesEndInTheFailureNotice() {
        subscribe()
        queue(102)
        server.store.users[1001]!!.subscription = null   // lapsed: the server answers 403 for the tracks
        Downloads.runToEnd()
        assertTrue(notes().contains(app.getString(R.string.download_many_fails)))
        assertTrue(queued(102) && !downloaded(102))
    }

    @Test
    fun aCoverThatDoesNotComeLeavesTheBookDownloadedWithoutIt() {
        subscribe()
        queue(101)
        BooksBDHelper(app).writableDatabase.use { it.execSQL("UPDATE ${DBContract.BookEntry.TABLE_NAME} SET ${DBContract.BookEntry.COLUMN_COVER} = ? WHERE id = 101",
            arrayOf("${server.url}/storage/covers/book/999.png")) }
        Downloads.runToEnd()
        assertTrue(downloaded(101))
        assertFalse(File(booksDir(), "101/cover").exists())
    }

    @Test
    fun tooLittleSpaceStopsBeforeAnyTrack() {
        subscribe()
        queue(105)
        // the book's size at the download quality plus 250 MB is more than is free
        Downloads.freeSpace((250 * 1024 * 1024 + 2 * audio.size.toInt()) / ShadowStatFs.BLOCK_SIZE)
        Downloads.runToEnd()
        assertTrue(notes().contains(app.getString(R.string.not_space_on_device)))
        assertTrue(queued(105) && !downloaded(105))
        assertFalse(File(booksDir(), "105").exists())
    }
}

/** The device and app state the download and settings tests share. */
internal object Downloads {
    private val app get() = AppHost.app

    /** The backend replacement, then what the splash screen and the sign-in screen do first (the database, the token). */
    fun start(): StubServer {
        val server = AppHost.start()
        JWTDBHelper(app).writableDatabase.let { DBUpdates.run(app, it, 0, DBContract.DB_VERSION); it.close() }
        AppHost.signIn()
        return server
    }

    /** Free space on the books' storage, in 4 KB blocks (1 shl 20: 4 GB). */
    fun freeSpace(blocks: Int) = ShadowStatFs.registerStats(booksDir(), blocks, blocks, blocks)
    fun booksDir() = File(app.getExternalFilesDir("").toString() + "/books")
    fun trackFile(bookId: Long, trackId: Long) = TracksDBHelper(app).readAllByBook(bookId).first { it.id == trackId }
        .let { File(booksDir(), "$bookId/" + HashUtils.sha1("$bookId${it.id}${it.number}")) }
    fun downloaded(bookId: Long) = app.getSharedPreferences("DownloadedBooks", 0).getBoolean("$bookId", false)
    fun queued(bookId: Long) = BooksBDHelper(app).read(bookId)!!.download_enable == 1

    /** A paid plan on the server, read by the app's own billing check as at sign-in. */
    fun subscribe(server: StubServer, plan: String = "com.alvolia.andrapp.premium") {
        server.store.users[1001]!!.subscription = Subscription(plan, server.store.formatTime(System.currentTimeMillis() + 30L * 86400000), false, false)
        assertTrue(BillingOps(app).fullCheck())
    }

    /** Queues a book as the book page's download button does for a book in my books. */
    fun queue(bookId: Long) {
        UserSyncProcessing(app).addToMyBooks(bookId)
        BooksBDHelper(app).setDownload(bookId)
    }

    /** Runs the download service as Android does once started: created, then handed its start intent (it works on its own thread). */
    fun run(intent: Intent = Intent(app, DownloadBookServices::class.java)): ServiceController<DownloadBookServices> =
        Robolectric.buildService(DownloadBookServices::class.java, intent).create().startCommand(0, 1)

    /** The same, waiting for the service's work to end (its onHandleIntent on this thread). */
    fun runToEnd() {
        val service = Robolectric.buildService(DownloadBookServices::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onHandleIntent",
            ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent(app, DownloadBookServices::class.java)))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
