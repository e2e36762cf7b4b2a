package com.alvolia.andrapp

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.media.session.ISessionCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Process
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.media.MediaBrowserServiceCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.ops.DBContract
import com.alvolia.andrapp.database.ops.DBUpdates
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.jobs.CheckDownloadedBooksWorker
import com.alvolia.andrapp.jobs.DownloadBooksWorker
import com.alvolia.andrapp.jobs.UserSyncWorker
import com.alvolia.andrapp.services.AlvoliaGCMService
import com.alvolia.andrapp.services.DownloadBookServices
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.HashUtils
import com.alvolia.stubserver.StubServer
import com.alvolia.stubserver.Subscription
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Issue 16 (JOBS.md H1–H8): the jobs BasicActivity hands to WorkManager, run as the system runs
 * them; pushes, their "add to my books" button, token registration and media buttons.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackDevice.SessionService::class, SystemKeyRouting::class])
class BackgroundJobsTest {
    private val app = AppHost.app
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // WorkManager keeps its instance in statics, bound to an earlier test's Application; each
        // test gets a new process-like start, as AppHost.start() then gives it.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        server = AppHost.start()
        // the tables the app's first start (SplashActivity's migrations) creates on a device
        DBUpdates.run(app, JWTDBHelper(app).writableDatabase, 0, DBContract.DB_VERSION)
    }

    @After
    fun tearDown() {
        SystemKeyRouting.session = null
        SystemKeyRouting.keys.clear()
        server.stop()
    }

    // ---- H1–H3: WorkManager jobs ----------------------------------------------------------------

    @Test
    fun checkDownloadedBooksJobRechecksTheFilesOfEachQueuedBook() {
        AppHost.signIn()
        AppHost.launch(BasicActivity::class.java)
        val job = scheduledJob("check_downloaded_books_job")
        assertTrue(job.isRequireBatteryNotLow && job.isRequireDeviceIdle)
        assertEquals(TimeUnit.MINUTES.toMillis(85), workSpec(job).intervalDuration)

        queueBook(101, files = true)
        runJob(job)
        assertTrue(AppHost.waitFor(10000) { prefs("DownloadedBooks").getBoolean("101", false) })
    }

    @Test
    fun userSyncJobSyncsTheSignedInUser() {
        AppHost.signIn()
        AppHost.launch(BasicActivity::class.java)
        val job = scheduledJob("user_sync_job")
        assertTrue(job.isRequireBatteryNotLow && job.networkType == JobInfo.NETWORK_TYPE_ANY)
        assertEquals(TimeUnit.HOURS.toMillis(1), workSpec(job).intervalDuration)
        // the main screen's lists have stored the free plan; then the user subscribes elsewhere
        assertTrue(AppHost.waitFor(10000) { prefs("UserSettings").getString("user_subs", null) == "free" })
        server.store.userByEmail("listener@example.com")!!.subscription = paid()

        runJob(job)
        // the plan is stored, and the user's books (must_listen 101, 104) come with their tracks
        assertTrue(AppHost.waitFor(15000) { TracksDBHelper(app).readAllByBook(104).size == 4 && BooksBDHelper(app).read(101) != null })
        assertEquals("com.alvolia.andrapp.premium", prefs("UserSettings").getString("user_subs", null))
        assertTrue(BillingOps(app).check())
    }

    @Test
    fun downloadJobStartsTheDownloadsLeftForASubscriber() {
        AppHost.signIn()
        server.store.userByEmail("listener@example.com")!!.subscription = paid()
        assertTrue(BillingOps(app).fullCheck())
        queueBook(101, files = false)
        AppHost.launch(BasicActivity::class.java)
        val job = scheduledJob("download_books_job")
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)
        drainStartedServices()

        runJob(job)
        assertTrue(AppHost.waitFor(10000) { drainStartedServices().any { it.component?.className == DownloadBookServices::class.java.name } })
        // (what the started service then downloads: DownloadJobsTest)
    }

    /** runJobs' rules: the download job only for subscribers, its network from only_wifi_download, KEEP and REPLACE. */
    @Test
    fun mainScreenSchedulesTheDownloadJobOnlyForSubscribers() {
        AppHost.signIn()
        AppHost.launch(BasicActivity::class.java)
        val check = scheduledJob("check_downloaded_books_job")
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("download_books_job").get().isEmpty())

        server.store.userByEmail("listener@example.com")!!.subscription = paid()
        BillingOps(app).fullCheck()
        app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("only_wifi_download", false).commit()
        AppHost.launch(BasicActivity::class.java)
        val download = scheduledJob("download_books_job")
        assertEquals(JobInfo.NETWORK_TYPE_ANY, download.networkType)
        // a later start keeps the scheduled check job and replaces the download job
        AppHost.launch(BasicActivity::class.java)
        assertTrue(AppHost.waitFor(10000) { workIds("download_books_job").let { it.isNotEmpty() && specId(download) !in it } })
        assertEquals(listOf(specId(check)), workIds("check_downloaded_books_job"))
    }

    /** The workers' own rules, each run once by WorkManager. */
    @Test
    fun workersSkipWhatIsNotDue() {
        // signed out, then with a token the server rejects: no billing check (it records its
        // result) and no sync
        runOnce(UserSyncWorker::class.java)
        prefs("AppCache").edit().putString("jwt", "not-a-valid-token").commit()
        runOnce(UserSyncWorker::class.java)
        assertFalse(prefs("AppCache").contains("last_billing_state"))
        assertEquals(0, BooksBDHelper(app).count())

        AppHost.signIn()
        // a track file under 5000 bytes counts as not downloaded
        val files = queueBook(101, files = true)
        files[0].writeBytes(ByteArray(4999))
        runOnce(CheckDownloadedBooksWorker::class.java)
        assertFalse(prefs("DownloadedBooks").getBoolean("101", true))
        // with every queued book downloaded, the download job starts nothing
        prefs("DownloadedBooks").edit().putBoolean("101", true).commit()
        drainStartedServices()
        runOnce(DownloadBooksWorker::class.java)
        assertTrue(drainStartedServices().none { it.component?.className == DownloadBookServices::class.java.name })
    }

    // ---- H4, H5: pushes -------------------------------------------------------------------------

    @Test
    fun eachPushShowsItsNotificationWhichOpensItsScreen() {
        AppHost.signIn()
        deliver("payload_type" to "book", "book_id" to "101", "title" to "New book", "message" to "Listen now")
        var n = shown()!!
        assertEquals("New book", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Listen now", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.notify_add_to_my_books), n.actions.single().title)
        val book = AppHost.launch(opened(n))
        assertTrue(AppHost.texts(book).toString(), AppHost.waitFor(10000) { "The Salt Road" in AppHost.texts(book) })

        deliver("payload_type" to "news", "news_id" to "1", "title" to "News", "message" to "Read")
        n = shown()!!
        assertNull(n.actions)
        val news = AppHost.launch(opened(n))
        assertTrue(AppHost.texts(news).toString(), AppHost.waitFor(10000) { "New narrators" in AppHost.texts(news) })

        deliver("payload_type" to "comment_reply", "comment_object_id" to "104", "comment_type" to "book", "title" to "Reply", "message" to "Hi")
        val comments = opened(shown()!!)
        assertEquals(CommentsActivity::class.java.name, comments.component!!.className)
        assertEquals(104L, comments.getLongExtra("book_id", 0))
        assertEquals("book", comments.getStringExtra("type"))

        deliver("payload_type" to "system_message", "title" to "Notice", "message" to "Long text")
        n = shown()!!
        assertEquals(BasicActivity::class.java.name, opened(n).component!!.className)
        assertEquals("Long text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())

        // a push of no known type still shows, and opens the main screen
        deliver("title" to "Hello", "message" to "Plain")
        n = shown()!!
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(BasicActivity::class.java.name, opened(n).component!!.className)
    }

    /** Pushes turned off are dropped; the images come from their URLs, and one that fails leaves the push as it is. */
    @Test
    fun pushSettingsAndImages() {
        prefs("UserSettings").edit().putBoolean("push_notifications", false).commit()
        deliver("payload_type" to "news", "news_id" to "1", "title" to "News", "message" to "Read")
        assertNull(shown())

        prefs("UserSettings").edit().putBoolean("push_notifications", true).commit()
        val cover = "${server.url}/storage/covers/book/101.png"
        deliver("payload_type" to "book", "book_id" to "101", "title" to "T", "message" to "M", "image" to cover)
        assertTrue(shown()!!.getLargeIcon() != null)
        deliver("payload_type" to "book", "book_id" to "101", "title" to "T", "message" to "M", "book_cover" to cover)
        assertTrue(shown()!!.extras.getParcelable<android.graphics.Bitmap>(Notification.EXTRA_PICTURE) != null)
        deliver("payload_type" to "book", "book_id" to "101", "title" to "Still shown", "message" to "M", "image" to "http://127.0.0.1:1/none.png")
        val n = shown()!!
        assertEquals("Still shown", n.extras.getString(Notification.EXTRA_TITLE))
        assertNull(n.getLargeIcon())
    }

    @Test
    fun pushButtonAddsTheBookToMyBooks() {
        AppHost.signIn()
        deliver("payload_type" to "book", "book_id" to "106", "title" to "New book", "message" to "Listen now")
        shown()!!.actions.single().actionIntent.send()

        assertTrue(AppHost.waitFor(15000) { text(shown()) == app.getString(R.string.notify_book_added) })
        assertTrue(106L in server.store.userByEmail("listener@example.com")!!.mustListen)
        assertEquals("Orbit of Glass", BooksBDHelper(app).read(106)!!.title)
        assertEquals(2, TracksDBHelper(app).readAllByBook(106).size)
    }

    /** A free user holds at most three books; the fourth gets a subscription prompt, a subscriber gets it added. */
    @Test
    fun pushButtonKeepsTheFreeLimit() {
        AppHost.signIn()
        for (id in listOf(101L, 104L, 107L)) UserSyncProcessing(app).addToMyBooks(id)
        deliver("payload_type" to "book", "book_id" to "106", "title" to "New book", "message" to "Listen now")
        shown()!!.actions.single().actionIntent.send()
        assertTrue(AppHost.waitFor(5000) { text(shown()) == app.getString(R.string.notify_need_subs) })
        val prompt = shown()!!
        assertEquals(SubsListActivity::class.java.name, shadowOf(prompt.actions[1].actionIntent).savedIntent.component!!.className)
        assertEquals(106L, shadowOf(prompt.actions[0].actionIntent).savedIntent.getLongExtra("book_id", 0))
        assertFalse(106L in server.store.userByEmail("listener@example.com")!!.mustListen)
        assertNull(BooksBDHelper(app).read(106))

        server.store.userByEmail("listener@example.com")!!.subscription = paid()
        BillingOps(app).fullCheck()
        deliver("payload_type" to "book", "book_id" to "106", "title" to "New book", "message" to "Listen now")
        shown()!!.actions.single().actionIntent.send()
        assertTrue(AppHost.waitFor(15000) { text(shown()) == app.getString(R.string.notify_book_added) })
        assertEquals(4, BooksBDHelper(app).count())
    }

    // ---- H7: token registration -----------------------------------------------------------------

    @Test
    fun newTokenIsSentWithTheInstallId() {
        AppHost.signIn()
        val gcm = Robolectric.buildService(AlvoliaGCMService::class.java).create().get()
        gcm.onNewToken("token-1")
        assertTrue(AppHost.waitFor(10000) { prefs("UserSettings").getString("install_uuid", "")!!.isNotEmpty() })
        val uuid = prefs("UserSettings").getString("install_uuid", "")!!
        assertEquals("token-1", server.store.devices[uuid]!!.gcmKey)
        assertEquals(1001L, server.store.devices[uuid]!!.userId)
        // the next token goes with the stored install id, so the same device is updated
        gcm.onNewToken("token-2")
        assertTrue(AppHost.waitFor(10000) { server.store.devices[uuid]!!.gcmKey == "token-2" })
        assertEquals(1, server.store.devices.size)
    }

    /** Topics once per install, the basic one only while pushes are on; Firebase's servers give no token here. */
    @Test
    fun mainScreenSubscribesTheTopicsOnce() {
        AppHost.signIn()
        prefs("UserSettings").edit().putBoolean("push_notifications", false).commit()
        AppHost.launch(BasicActivity::class.java)
        assertEquals(listOf("system_alvolia_topic"), topicsQueued())
        prefs("UserSettings").edit().putBoolean("push_notifications", true).commit()
        AppHost.launch(BasicActivity::class.java)
        AppHost.launch(BasicActivity::class.java)
        assertEquals(listOf("system_alvolia_topic", "basic_push_topic"), topicsQueued())

        // the token: Firebase asks Google Play services for one, which this host lacks, so
        // FCMHelper's listener gets a failed task and sends nothing
        val token = FirebaseInstanceId.getInstance().instanceId
        assertTrue(AppHost.waitFor(10000) { token.isComplete })
        assertEquals("MISSING_INSTANCEID_SERVICE", token.exception?.message)
        AppHost.waitFor(1000)
        assertTrue(server.store.devices.isEmpty())
    }

    /** The topic subscriptions Firebase holds until it reaches its servers. */
    private fun topicsQueued() = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        .getString("topic_operation_queue", "")!!.split(",").filter { it.isNotEmpty() }.map { it.substringAfter("!") }

    // ---- H8: media buttons ----------------------------------------------------------------------

    /**
     * The system's media session service (PlaybackDevice stands for it) does not yet route a key a
     * controller dispatches; SystemKeyRouting does that step, as MediaSessionRecord does.
     */
    @Test
    fun mediaButtonReachesThePlaybackService() {
        AppHost.signIn()
        val service = AppHost.playerService()
        SystemKeyRouting.session = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }
            .get(service.mMediaSessionCompat.mediaSession as MediaSession) as ISessionCallback
        val controller = MediaControllerCompat(app, service.sessionToken!!)
        controller.transportControls.playFromMediaId("10101", null)
        controller.transportControls.play()
        assertTrue(AppHost.waitFor(10000) { controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING })

        // a headset's pause key: the system broadcasts it to the manifest's MediaButtonReceiver,
        // which connects to the player as a media browser and hands the key to its session
        val browse = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(ComponentName(app, MediaPlaybackService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, browse.component, service.onBind(browse))
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)))
        assertTrue(AppHost.waitFor(5000) { controller.playbackState?.state == PlaybackStateCompat.STATE_PAUSED })
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PAUSE), SystemKeyRouting.keys)
    }

    // ---- helpers --------------------------------------------------------------------------------

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun paid() = Subscription("com.alvolia.andrapp.premium",
        server.store.formatTime(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)), false, false)

    /** The system job WorkManager handed to JobScheduler for a unique work name. */
    private fun scheduledJob(name: String): JobInfo {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        var job: JobInfo? = null
        assertTrue("$name scheduled", AppHost.waitFor(10000) {
            val ids = workIds(name)
            job = scheduler.allPendingJobs.firstOrNull { specId(it) in ids }
            job != null
        })
        return job!!
    }

    private fun workIds(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.id.toString() }
    private fun specId(job: JobInfo) = job.extras.getString("EXTRA_WORK_SPEC_ID")!!
    private fun workSpec(job: JobInfo) = offMain { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(specId(job)) }
    private fun <T> offMain(f: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(f).get()

    /** What WorkManager's SystemJobService does when the system starts the job. */
    private fun runJob(job: JobInfo) = WorkManagerImpl.getInstance(app).startWork(specId(job))

    /** Runs a worker once through WorkManager and waits for it to finish. */
    private fun runOnce(worker: Class<out androidx.work.ListenableWorker>) {
        val request = OneTimeWorkRequest.from(worker)
        WorkManager.getInstance(app).enqueue(request)
        assertTrue(AppHost.waitFor(15000) { WorkManager.getInstance(app).getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED })
    }

    /** Adds the book to My Books as the app does, marks it for download and gives back its track files (written when [files]). */
    private fun queueBook(id: Long, files: Boolean): List<File> {
        UserSyncProcessing(app).addToMyBooks(id)
        BooksBDHelper(app).setDownload(id)
        val dir = prefs("UserSettings").getString("books_storage_dir", app.getExternalFilesDir("").toString() + "/books") + "/$id"
        val tracks = TracksDBHelper(app).readAllByBook(id)
        assertTrue(tracks.isNotEmpty())
        return tracks.map { File(dir, HashUtils.sha1("$id${it.id}${it.number}")) }
            .onEach { if (files) { it.parentFile!!.mkdirs(); it.writeBytes(ByteArray(6000)) } }
    }

    private fun drainStartedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** A data message as Firebase hands it over: to the service, which stops once it is handled. */
    private fun deliver(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(AlvoliaGCMService::class.java).create()
        service.get().onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build())
        service.destroy()
    }

    /** The push notification on show (the app always uses id 2). */
    private fun shown(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun opened(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

}

/**
 * Test code: the system's session service with a key a controller dispatches — it goes to the
 * session's callback as a media button intent (MediaSessionRecord); the rest of MediaController is
 * the framework's own, talking to PlaybackDevice.SessionService.
 */
@Implements(MediaController::class)
class SystemKeyRouting {
    @Implementation
    protected fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        keys += keyEvent.keyCode
        session?.onMediaButtonFromController("android", Process.myPid(), Process.myUid(),
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)) ?: return false
        return true
    }

    companion object {
        var session: ISessionCallback? = null
        val keys = mutableListOf<Int>()
    }
}
