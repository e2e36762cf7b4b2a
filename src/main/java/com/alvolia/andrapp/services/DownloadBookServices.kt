/*
 * Downloads queued books track by track into a folder per book on storage and shows a progress
 * notification while it works. onHandleIntent reads the queue from the database and guards the
 * batch with a lock file. It calls downloadBook for each book not yet flagged in the
 * DownloadedBooks preferences. downloadBook checks storage and free space, fetches the book's
 * metadata, then loops over its tracks through downloadTrack. downloadTrack either saves free
 * tracks directly or saves subscriber tracks to a cache folder and writes an AES/CTR-encrypted
 * copy through moveFileToEncrypt. DownloadStopReceiver flips the shared flags download_state and
 * download_later, and the copy loops poll them after every buffer read so they can stop early.
 */
package com.alvolia.andrapp.services

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.os.Build
import android.os.StatFs
import android.system.ErrnoException

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.alvolia.andrapp.BasicActivity
import com.alvolia.andrapp.BookActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.database.models.TrackModel
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.utils.DownloadBooksInfo
import com.alvolia.andrapp.utils.HashUtils
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.StorageChoiser
import com.alvolia.andrapp.utils.SystemResourceLocker
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOError
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.joda.time.DateTime

/**
 * As an IntentService, every intent is queued and handled one at a time by onHandleIntent on a
 * single worker thread, so a whole batch of books runs inside one onHandleIntent call.
 */
class DownloadBookServices : IntentService("DownloadBookServices") {
    /**
     * Wake lock holder. downloadBook acquires it at the start of each book with the argument
     * 3000000, and completeNotify releases it.
     */
    private lateinit var sysLocker: SystemResourceLocker
    /**
     * Together with the next three actions, this is registered on DownloadStopReceiver in
     * onCreate. The progress and suspended notifications send the cancel and later actions as
     * broadcasts from their buttons.
     */
    val CANCEL_DOWNLOAD_ACTION = "com.alvolia.andrapp.CANCEL_DOWNLOAD_ACTION"
    val PAUSE_DOWNLOAD_ACTION = "com.alvolia.andrapp.PAUSE_DOWNLOAD_ACTION"
    val UNPAUSE_DOWNLOAD_ACTION = "com.alvolia.andrapp.UNPAUSE_DOWNLOAD_ACTION"
    val LATER_DOWNLOAD_ACTION = "com.alvolia.andrapp.LATER_DOWNLOAD_ACTION"
    protected val WAKE_LOCK_TAG = "Alvolia::DownloaderWakeLock"
    /**
     * 7 * 1024 * 1024 = 7,340,032 bytes. downloadFile and moveFileToEncrypt use it both as the
     * BufferedInputStream buffer and as the read array, so each copy holds about 14 MB of buffers
     * at once.
     */
    private val BUFFER_SIZE = 7 * 1024 * 1024 // 7 MB
    private val DOWNLOAD_CHANNEL_ID = "alvolia_downloadnotif"
    private val TAG = "alvolia: download_job"
    /**
     * Notification id for the progress and foreground notification. Completion and error
     * notifications use the book id instead, so they stay visible after this one is removed.
     */
    private val progressNotify = 2
    /**
     * Reloaded from preferences in downloadTrack and downloadCover. removeTrack and the enc marker
     * in setBookDownloaded use whatever value was loaded last.
     */
    private var storage_dir: String = ""
    /**
     * Set for each book from for_subscribers. When true, tracks go through the cache and
     * encryption path, and existing files are checked only by size.
     */
    private var forSubs = true
    private var only_wifi_download = true
    /**
     * Key into the sizes map of the fetched Book and the quality passed to playTrack.
     */
    private var download_quality = "medium"
    /**
     * Set to true at the start of each onHandleIntent and cleared by the cancel broadcast. The
     * track loop, the copy loops and the final checks all read it.
     */
    private var download_state = false
    private var pause_state = false
    /**
     * Set by the later broadcast. It is reset to false only on the out-of-memory and many-fails
     * paths in downloadBook.
     */
    private var download_later = false
    private lateinit var reciver : DownloadStopReceiver
    private var receiverState = false
    /**
     * Marks a batch in progress. onHandleIntent stops when it finds the file and treats a file
     * older than two hours as left over.
     */
    private lateinit var lockFile: File
    /**
     * Folder inside cacheDir that holds the plain download of a subscriber track before it is
     * encrypted. It is recreated empty for each such track and deleted in allStop.
     */
    private lateinit var downloadCache: File
    /**
     * Reset to 0 for each track in downloadTrack. downloadCacheFileLoop increments it on each
     * retry, up to 2.
     */
    private var fail_download_cache = 0
    /**
     * Incremented whenever a network exception forces a second attempt. It is only ever
     * incremented, and downloadFile refuses to start once it reaches 3.
     */
    private var network_connection_errors = 0
    /**
     * Title shown on the progress notification for the book currently downloading.
     */
    private var book_title = ""

    override fun onCreate() {
        super.onCreate()

        // Starts this service on itself so it is in the started state. On Android 8+ a service
        // started with startForegroundService must call startForeground shortly afterwards, and
        // initNotificationChannel does that right away with a placeholder notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(applicationContext, DownloadBookServices::class.java))
            initNotificationChannel()
        } else {
            startService(Intent(applicationContext , DownloadBookServices::class.java))
        }

        // canonicalPath can throw IOException. In that case the folder is built from the plain
        // path.
        try {
            downloadCache = File(cacheDir.canonicalPath , "dwncache")
        }catch (e: IOException){
            downloadCache = File(cacheDir.path , "dwncache")
        }

        // receiverState records that the receiver is registered, so allStop unregisters it only
        // once even when it runs from both onHandleIntent and onDestroy.
        reciver = DownloadStopReceiver()
        sysLocker = SystemResourceLocker(this , WAKE_LOCK_TAG)

        val filter = IntentFilter()
        filter.addAction(CANCEL_DOWNLOAD_ACTION)
        filter.addAction(PAUSE_DOWNLOAD_ACTION)
        filter.addAction(UNPAUSE_DOWNLOAD_ACTION)
        filter.addAction(LATER_DOWNLOAD_ACTION)

        registerReceiver(reciver, filter)
        receiverState = true

        if (File(filesDir.toString()).exists() == false) {
            File(filesDir.toString()).mkdirs()
        }
        lockFile = File(filesDir.toString() + "/downloads.lock")
        // The default location is a books folder under the app's external files directory.
        // downloadBook and downloadTrack read this setting again, so a change made while
        // downloading takes effect there.
        storage_dir = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir" , getExternalFilesDir("").toString() + "/books")!!
        only_wifi_download = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("only_wifi_download" , true)
        download_quality = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("download_quality" , "medium")!!
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY lets the system recreate the service after it is killed. The super call has
        // already queued the intent for onHandleIntent.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        allStop()
        super.onDestroy()
    }

    /**
     * Cleans up after a batch or on destroy: deletes the cache folder and lock file, unregisters
     * the receiver, removes the progress notification, then asks the service to stop.
     */
    private fun allStop() {
        if (downloadCache.exists()) {
            downloadCache.deleteRecursively()
        }
        if (lockFile.exists()) {
            lockFile.delete()
        }
        try {
            if (receiverState) {
                unregisterReceiver(reciver)
                receiverState = false
            }
        }
        catch (e: RuntimeException){
        }
        stopAllNotif()
        stopSelf()
    }

    /**
     * On Android 8+ the progress notification is the foreground notification, so
     * stopForeground(true) removes it. Below that it was posted with notify under progressNotify
     * and is cancelled by that id.
     */
    private fun stopAllNotif() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        } else {
            NotificationManagerCompat.from(this).cancel(progressNotify)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // stopSelf only asks for a stop and this method carries on. The Wi-Fi check for each track
        // in downloadBook and the connection check in downloadFile still apply further down.
        if (NetworkConn.isNetworkConnected(this) == false) {
            stopSelf()
        }
        if (only_wifi_download && NetworkConn.isWifi(this) == false) {
            stopSelf()
        }

        if (lockFile.exists()) {
            val lastModify  = lockFile.lastModified()
            val nowMillis = DateTime.now().millis
            // 3600000 * 2 = 7,200,000 ms, which is two hours. For example, a lock last modified
            // 2.5 hours ago is deleted, while one from 30 minutes ago stays and blocks this run
            // below.
            if ((nowMillis - lastModify) >= (3600000 * 2)) {
                lockFile.delete()
            }
        }

        // Reset for every intent, so a cancel in an earlier batch does not block the next one.
        download_state = true
        val BooksForDownload = BooksBDHelper(this).readToDownload()
        if (BooksForDownload.size > 0) {
            // A lock that survived the staleness check means another batch is running, so this run
            // cleans up and ends. An empty queue also calls allStop, and the block below is then
            // skipped.
            if (lockFile.exists()) {
                allStop()
                return
            }
        } else {
            allStop()
        }
        if (BooksForDownload.size > 0) {
            if (lockFile.exists() == false) {
                lockFile.createNewFile()
                for (book: BookModel in BooksForDownload) {
                    // Books already flagged as downloaded in DownloadedBooks preferences are
                    // skipped even though they are still in the queue.
                    if (getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(book.id.toString(), false) == true) {
                        continue
                    }
                    downloadBook(book)
                    // After a cancel, download_state stays false for the rest of this loop. Each
                    // later book therefore breaks out of its track loop at once and is removed
                    // from the queue here as well, so one cancel clears the whole remaining batch.
                    if (!download_state) {
                        BooksBDHelper(this).unsetDownload(book.id)
                        DownloadBooksInfo.removeBook(this, book.id)
                        sendBroadcast(
                            Intent(BookActivity().UPDATE_DOWNLOAD_STATE).putExtra(
                                "updated_book_id",
                                book.id
                            )
                        )
                    }
                }
                // setBookDownloaded may already have deleted the lock after a successful book.
                if (lockFile.exists()) {
                    lockFile.delete()
                }
            }
        }
    }


    private fun downloadBook(book: BookModel) {
        // Keeps the device awake while this book downloads. completeNotify releases the lock.
        sysLocker.lock(3000000)
        val size = book.tracks_count
        val tracksList = TracksDBHelper(this).readAllByBook(book.id)

        var out_dir = File(getSharedPreferences("UserSettings" , Context.MODE_PRIVATE).getString("books_storage_dir" , getExternalFilesDir("") .toString() + "/books")!!)
        if (out_dir.exists() == false) {
            out_dir.mkdirs()
        }

        // When the folder cannot be read or written, StorageChoiser resets the storage choice. The
        // setting is then re-read, and if the new folder is also unusable the user is told and the
        // book is left in the queue.
        if(out_dir.canRead() == false || out_dir.canWrite() == false) {
            StorageChoiser(this).autoReSetStorage()
            out_dir = File(getSharedPreferences("UserSettings" , Context.MODE_PRIVATE).getString("books_storage_dir" , getExternalFilesDir("") .toString() + "/books")!!)
            if (out_dir.exists() == false) {
                out_dir.mkdirs()
            }
            if(out_dir.canRead() == false || out_dir.canWrite() == false) {
                notReadWriteStorage(book)
                stopSelf()
                return
            }
        }

        var fullBookData:Book? = null

        try {
            // On any of the caught failures the user gets the many-fails notification.
            // download_state stays true, so onHandleIntent leaves this book in the queue for a
            // later run.
            fullBookData = BooksApi(this).getBook(book.id , false)
        }catch (e: TimeoutException){
            manyFailsNotify(book)
            return
        }catch (e: ExecutionException){
            manyFailsNotify(book)
            return
        }catch (e: NoClassDefFoundError){
            manyFailsNotify(book)
            return
        }catch (e: StackOverflowError){
            manyFailsNotify(book)
            return
        }
        //проверка места на телефоне
        try {

            // Requires the size for the chosen quality plus a 262,144,000 byte (250 MB) margin.
            // For example, a 400 MB book needs more than 650 MB free. StatFs throws
            // IllegalArgumentException for an unusable path, and then the space check is skipped.
            val available = StatFs(out_dir.path).freeBytes
            if (fullBookData != null && fullBookData.sizes != null) {
                var sizeOfNextBook = fullBookData!!.sizes!![download_quality]!!.toLong()
                if ((sizeOfNextBook + (250L * 1024 * 1024)) >= available) {
                    notSapceNotify(book)
                    return
                }
            }
        } catch (e: IllegalArgumentException) {
            //out_dir is unknow
        }catch (e: ErrnoException) {
            //ННТ space
        }

        book_title = book.title
        // A book with for_subscribers 0 is free. Any other value takes the encrypted path.
        if (book.for_subscribers == 0) {
            forSubs = false
        }else{
            forSubs = true
        }

        // A book with no tracks in the database gets no cover, no downloaded flag and no
        // broadcast, so it stays queued.
        if (tracksList != null && tracksList.size > 0) {
            var done = 0

            for (track:TrackModel in tracksList){
                if (download_state == false) { //если отмена
                    break
                }
                // Checked before every track. When Wi-Fi is required but lost, the book stops
                // without a notification and stays in the queue.
                if (only_wifi_download && NetworkConn.isWifi(this) || only_wifi_download == false) {

                } else { //неполучается в онлайн
                    return
                }
                // Also moves the service into the foreground with the progress notification on
                // Android 8+.
                notifUpdate(done , tracksList.size , track.book_id)
                var result = false
                // RuntimeException and IOException, including the network exceptions rethrown by
                // downloadTrack, leave result false so the retry loop below runs. OutOfMemoryError
                // ends the book with the out-of-memory message.
                try {
                    result = downloadTrack(track)
                }catch (e: RuntimeException) {
                    //результат по умолчанию false
                }catch (e: IOException) {
                }catch (e: OutOfMemoryError) {
                    stopAllNotif()
                    download_later = false
                    notSapceNotify(book , true)
                    return
                }

                notifUpdate(done , tracksList.size , track.book_id)
                // After the first attempt, up to five more attempts are made.
                var results_tries = 0
                while (result == false) {
                    if (results_tries >= 5) {
                        break
                    }
                    try {
                        result = downloadTrack(track)
                    }catch (e: RuntimeException) {
                        //результат по умолчанию false
                    }catch (e: IOException) {
                    }catch (e: OutOfMemoryError) {
                        stopAllNotif()
                        download_later = false
                        notSapceNotify(book , true)
                        return
                    }
                    results_tries++
                    notifUpdate(done , tracksList.size , track.book_id)
                }
                // After a later broadcast, the current track file is deleted and the book is left
                // unfinished in the queue, because download_state is still true.
                if (download_later) {
                    removeTrack(track)
                    return
                }
                if (results_tries >= 5) {
                    stopAllNotif()
                    download_later = false
                    manyFailsNotify(book)
                    return
                }
                done++
                notifUpdate(done , tracksList.size , track.book_id)
            }
            // The cover and the downloaded flag are only set when no cancel and no later request
            // arrived during the track loop.
            if (download_state && download_later == false) {
                downloadCover(book)
            }
            if (download_state && download_later == false) {
                setBookDownloaded(book)
            }
        }
    }

    /**
     * Saves the cover next to the tracks as a file named cover.
     */
    private fun downloadCover(book: BookModel) {
        //Локация папки
        storage_dir = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir" , getExternalFilesDir("").toString() + "/books")!!
        val out_dir = File(storage_dir + "/" + "${book.id}")
        if (out_dir.exists() == false) {
            out_dir.mkdirs()
        }

        val target = File(out_dir.toString() + File.separator + "cover")
        // A cover under 5000 bytes is fetched again, as is a missing one. MalformedURLException
        // from a bad cover URL is an IOException and is also caught, so the book is simply kept
        // without its cover.
        if (target.exists() == false || target.length() < 5000) {
            try {
                target.writeBytes(URL(book.cover).readBytes())
            }catch (e: IOException) {
                // the book is kept without its cover
            }
        }
    }

    /**
     * Confirms the book through DownloadBooksInfo. On success it flags the book in
     * DownloadedBooks, adds the enc marker for subscriber books and posts the completion notice,
     * then notifies the UI and clears the lock and progress notification.
     */
    private fun setBookDownloaded(book:BookModel) {
        if (download_state && download_later == false) {
            var downloaded = false
            try {
                // A single retry is made if the first check throws IllegalAccessException.
                downloaded = DownloadBooksInfo.isBookDownloaded(this, book.id)
            }catch (e: IllegalAccessException) {
                downloaded = DownloadBooksInfo.isBookDownloaded(this, book.id)
            }
            if (downloaded) {
                //скачано удачно
                getSharedPreferences("DownloadedBooks" , Context.MODE_PRIVATE).edit().putBoolean(book.id.toString(), true).apply()
                //если книга не E файла ; помечаем E
                if (forSubs) {
                    // An empty file named enc in the book folder marks its tracks as the encrypted
                    // copies written by moveFileToEncrypt.
                    val enc_marker = File(storage_dir + "/" + book.id, "enc")
                    if (enc_marker.exists() == false) {
                        enc_marker.createNewFile()
                    }
                }
                completeNotify(book)
                sendBroadcast(
                    Intent(BookActivity().UPDATE_DOWNLOAD_STATE).putExtra(
                        "updated_book_id",
                        book.id
                    )
                )
            }
            if (downloaded == false) {
                // Removes any stale downloaded flag so the book is not skipped on the next run.
                getSharedPreferences("DownloadedBooks" , Context.MODE_PRIVATE).edit().remove(book.id.toString()).apply()
            }
        }
        // The UI gets an update broadcast on every call, whatever the outcome above.
        if (download_state == false || download_state) {
            sendBroadcast(
                Intent(BookActivity().UPDATE_DOWNLOAD_STATE).putExtra(
                    "updated_book_id",
                    book.id
                )
            )
        }
        if (lockFile.exists()) {
            lockFile.delete()
        }
        stopAllNotif()
    }

    private fun removeTrack(track: TrackModel?) {
        if (track == null) {
            return
        }
        // Rebuilds the same name downloadTrack uses: SHA-1 of book_id, id and number joined as
        // strings. For example, book 12, track 345, number 7 hashes the string 123457.
        val track_file_name = HashUtils.sha1(track.book_id.toString() + track.id + track.number)
        val track_file_dir =
            storage_dir + "/" + track.book_id.toString()
        val track_file = File(track_file_dir + "/" + track_file_name)
        if (track_file.exists()) {
            track_file.delete()
        }
    }

    private fun downloadTrack(track: TrackModel?): Boolean {
        // Reporting true here keeps downloadBook's retry loop from spinning. The Wi-Fi check at
        // the top of the next track then stops the book.
        if (only_wifi_download && NetworkConn.isWifi(this) == false) {
            return true
        }
        if (track == null) {
            return true
        }

        // Returns the URL, size, optional sha256 and id for this track in the chosen quality. null
        // counts as a failed attempt.
        val download_info = BooksApi(this).playTrack(track.id, download_quality, "mp3")
        if (download_info == null) {
            return false
        }

        //Локация папки
        storage_dir = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir" , getExternalFilesDir("").toString() + "/books")!!

        val track_file_name = HashUtils.sha1(track.book_id.toString() + track.id + track.number)
        val track_file_dir = storage_dir + "/" + track.book_id

        val out_dir = File(storage_dir)
        if (out_dir.exists() == false) {
            out_dir.mkdirs()
        }
        val track_out_dir = File(track_file_dir)
        if (track_out_dir.exists() == false) {
            track_out_dir.mkdirs()
        }

        val track_file = File(track_file_dir + "/" + track_file_name)

        // Compares whole megabytes with integer division and keeps the file when they differ by 2
        // or less. For example, 10,485,760 bytes gives 10 and a server size of 12,800,000 gives
        // 12, a delta of -2, so the file is kept. An encrypted copy passes this check too, because
        // CTR mode output has the same length as its input.
        if (track_file.exists() == true && (forSubs || download_info?.sha256 == null)){
            //треак скачан проверяем размер
            val mb:Long = (1024L * 1024L)
            val track_file_size = (track_file.length() / mb) //размер файла
            val parser_file_size = download_info.size / mb
            val delta = track_file_size.toInt() - parser_file_size.toInt()
            if (delta <= 2 && delta >= -2) {
                //файл нормального размера
                return true
            }else{
                //файл странного размера
                track_file.delete()
            }
        }
        // For free tracks with a server hash, the whole file is read and hashed. A mismatch
        // deletes it so it is downloaded again below.
        if (track_file.exists() == true && forSubs == false && download_info?.sha256 != null) {
            //треак скачан проверяем по sha256
            val track_file_sha256 = HashUtils.sha256bytes(track_file.readBytes())
            if (track_file_sha256 != download_info?.sha256) {
                //файл не целостный
                track_file.delete()
            }
            if (track_file_sha256 == download_info?.sha256) {
                //файл целостный
                return true
            }
        }
        //здесь для непроверенных

        if (forSubs == false) { // для бесплатных
            // Free tracks are saved directly to the final file with a hash check. On the three
            // listed network errors one more attempt is made, and an exception from that attempt
            // reaches downloadBook, which catches it as an IOException.
            return try {
                downloadFile(download_info.download_url , track_file , download_info.sha256)
            }catch (e: UnknownHostException) {
                network_connection_errors++
                downloadFile(download_info.download_url , track_file , download_info.sha256)
            }catch (e: SocketTimeoutException){
                network_connection_errors++
                downloadFile(download_info.download_url , track_file , download_info.sha256)
            }catch (e: SSLHandshakeException){
                network_connection_errors++
                downloadFile(download_info.download_url , track_file , download_info.sha256)
            }
        }


        // The cache folder is emptied before each subscriber track, so it holds at most one plain
        // file at a time.
        if (downloadCache.exists()) {
            downloadCache.deleteRecursively()
            //чистим/создаем кеш папку
            downloadCache.mkdirs()
        }else{
            downloadCache.mkdirs()
        }


        val cach_track_file = File(downloadCache.path , "" + download_info.id)
        // Shared by every downloadCacheFileLoop call for this track. After an exception, the
        // second loop call only gets the retries the first one left.
        fail_download_cache = 0
        //try 3 times download file and check sha
        var cache_track_file_result = try {
            downloadCacheFileLoop(download_info.download_url , cach_track_file , download_info.sha256)
        }catch (e: FileNotFoundException) {
            downloadCacheFileLoop(download_info.download_url , cach_track_file , download_info.sha256)
        }catch (e: UnknownHostException) {
            network_connection_errors++
            downloadCacheFileLoop(download_info.download_url , cach_track_file , download_info.sha256)
        }catch (e: SocketTimeoutException){
            network_connection_errors++
            downloadCacheFileLoop(download_info.download_url , cach_track_file , download_info.sha256)
        }catch (e: SSLHandshakeException){
            network_connection_errors++
            downloadCacheFileLoop(download_info.download_url , cach_track_file , download_info.sha256)
        }
        // A finished cache download is encrypted into the final file. After a cancel or later
        // request, true is returned so downloadBook skips its retries and handles the request
        // itself. Any other failure returns false.
        if (cache_track_file_result && download_state && download_later == false) {
            return moveFileToEncrypt(cach_track_file , track_file)
        }else{
            if (download_state == false || download_later == true) {
            }else{
                return false
            }
            return true
        }
    }

    /**
     * Starting from a counter of 0, this makes at most three downloadFile calls: the first call
     * plus retries at counts 0 and 1.
     */
    private fun downloadCacheFileLoop(url: String, cach_track_file: File, sha256: String?): Boolean {
        var cache_track_file_result = downloadFile(url, cach_track_file, sha256)
        while (cache_track_file_result == false && fail_download_cache < 2) {
            fail_download_cache++
            cache_track_file_result = downloadFile(url, cach_track_file, sha256)
        }
        return cache_track_file_result
    }

    private fun completeNotify(book: BookModel) {
        // Tapping the notification opens BookActivity for this book on top of BasicActivity. Its
        // id is the book id, so it replaces any earlier error notice for the same book.
        val resultIntent = Intent(this, BookActivity::class.java).putExtra("book_id" , book.id)
        val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(this).run {
            addNextIntent(Intent(this@DownloadBookServices, BasicActivity::class.java))
            addNextIntent(resultIntent)
            getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT)
        }

        val builder = NotificationCompat.Builder(this)
        builder.setDefaults(0)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_STATUS)
        builder.setSmallIcon(R.mipmap.ic_splash_icon)
        builder.setShowWhen(false)
        builder.setOnlyAlertOnce(true)
        builder.setAutoCancel(true)
        builder.setOngoing(false)
        builder.setContentText(book.title +
                " " + getString(R.string.download_successfull))
        builder.setContentIntent(resultPendingIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            builder.setChannelId(DOWNLOAD_CHANNEL_ID)
            NotificationManagerCompat.from(this).apply {
                notify(book.id.toInt(), builder.build())
            }
        }else{
            NotificationManagerCompat.from(this).apply {
                notify(book.id.toInt(), builder.build())
            }
        }
        // Releases the wake lock taken in downloadBook.
        sysLocker.unlock()
    }

    /**
     * Posts the many-fails error under the book id and asks the service to stop. The batch loop in
     * onHandleIntent still goes on to the next book.
     */
    private fun manyFailsNotify(book: BookModel) {
        val builder = NotificationCompat.Builder(this)
        builder.setDefaults(0)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_ERROR)
        builder.setSmallIcon(R.mipmap.ic_splash_icon)
        builder.setShowWhen(false)
        builder.setOngoing(false)
        builder.setOnlyAlertOnce(true)
        builder.setAutoCancel(true)
        builder.setContentText(getString(R.string.download_many_fails))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            NotificationManagerCompat.from(this).apply {
                builder.setChannelId(DOWNLOAD_CHANNEL_ID)
                notify(book.id.toInt(), builder.build())
            }
        }else{
            NotificationManagerCompat.from(this).apply {
                notify(book.id.toInt(), builder.build())
            }
        }
        stopSelf()
    }

    /**
     * Posts an error under the book id saying the books folder cannot be read or written.
     */
    private fun notReadWriteStorage(book: BookModel) {
        val builder = NotificationCompat.Builder(this)
        builder.setDefaults(0)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_ERROR)
        builder.setSmallIcon(R.mipmap.ic_splash_icon)
        builder.setShowWhen(false)
        builder.setOnlyAlertOnce(true)
        builder.setAutoCancel(true)
        builder.setOngoing(false)
        builder.setContentText(getString(R.string.err_not_read_or_write_storage_books))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            NotificationManagerCompat.from(this).apply {
                builder.setChannelId(DOWNLOAD_CHANNEL_ID)
                notify(book.id.toInt(), builder.build())
            }
        }else{
            NotificationManagerCompat.from(this).apply {
                notify(book.id.toInt(), builder.build())
            }
        }
    }

    /**
     * Posts either the out-of-memory text or the no-space text under the book id. A null book
     * posts nothing.
     */
    private fun notSapceNotify(book: BookModel? , OOM: Boolean = false) {
        if (book == null) {
            return
        }
        val builder = NotificationCompat.Builder(this)
        builder.setDefaults(0)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setSmallIcon(R.mipmap.ic_splash_icon)
        builder.setShowWhen(false)
        builder.setOnlyAlertOnce(true)
        builder.setAutoCancel(true)
        builder.setOngoing(false)
        builder.setCategory(NotificationCompat.CATEGORY_ERROR)
        if (OOM) {
            builder.setContentText(getString(R.string.error_OOM))
        }else {
            builder.setContentText(getString(R.string.not_space_on_device))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            NotificationManagerCompat.from(this).apply {
                builder.setChannelId(DOWNLOAD_CHANNEL_ID)
                notify(book.id.toInt(), builder.build())
            }
        }else{
            NotificationManagerCompat.from(this).apply {
                notify(book.id.toInt(), builder.build())
            }
        }
    }

    /**
     * Shows the book title with done/total, for example 3/10, and a determinate bar. The two
     * buttons broadcast the cancel and later actions. Both PendingIntents use request code 0 but
     * stay distinct because their actions differ.
     */
    private fun notifUpdate(progress: Int , max: Int , book_id: Long) {
        val resultIntent = Intent(this, BookActivity::class.java)
        resultIntent.putExtra("book_id" , book_id)
        val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(this).run {
            addNextIntent(Intent(this@DownloadBookServices, BasicActivity::class.java))
            addNextIntent(resultIntent)
            getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT)
        }

        val actionDownloadCancel = PendingIntent.getBroadcast(this , 0 , Intent(CANCEL_DOWNLOAD_ACTION) , PendingIntent.FLAG_CANCEL_CURRENT)
        val actionDownloadLater = PendingIntent.getBroadcast(this , 0 , Intent(LATER_DOWNLOAD_ACTION) , PendingIntent.FLAG_CANCEL_CURRENT)

        val builder = NotificationCompat.Builder(this)
        builder.setDefaults(0)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
        builder.setShowWhen(false)
        builder.setOnlyAlertOnce(true)
        builder.setOngoing(true)
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS)
        builder.setAutoCancel(false)
        builder.setContentTitle(book_title)
        builder.setContentText("$progress/$max")
        builder.setProgress(max , progress , false)
        builder.setContentIntent(resultPendingIntent)
        builder.addAction(R.drawable.ic_baseline_close_24px , getString(R.string.cancel) , actionDownloadCancel)
        builder.addAction(R.drawable.ic_baseline_watch_later_24px , getString(R.string.later) , actionDownloadLater)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            builder.setChannelId(DOWNLOAD_CHANNEL_ID)
            // Uses the same id as the placeholder from initNotificationChannel, so this replaces
            // it as the foreground notification.
            startForeground(progressNotify, builder.build())
        }else{
            NotificationManagerCompat.from(this).apply {
                notify(progressNotify, builder.build())
            }
        }
    }

    /**
     * Shows the suspended title and message with an indeterminate bar, keeping the cancel and
     * later buttons. It uses the same id and foreground handling as notifUpdate.
     */
    private fun notifPause(book_id: Long) {
        val resultIntent = Intent(this, BookActivity::class.java)
        resultIntent.putExtra("book_id" , book_id)
        val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(this).run {
            addNextIntent(Intent(this@DownloadBookServices, BasicActivity::class.java))
            addNextIntent(resultIntent)
            getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT)
        }
        val actionDownloadCancel = PendingIntent.getBroadcast(this , 0 , Intent(CANCEL_DOWNLOAD_ACTION) , PendingIntent.FLAG_UPDATE_CURRENT)
        val actionDownloadLater =  PendingIntent.getBroadcast(this , 0 , Intent(LATER_DOWNLOAD_ACTION) , PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(this)
        builder.setDefaults(0)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
        builder.setShowWhen(false)
        builder.setOnlyAlertOnce(true)
        builder.setAutoCancel(false)
        builder.setOngoing(true)
        builder.setContentTitle(getString(R.string.suspended))
        builder.setContentText(getString(R.string.suspended_message))
        builder.setProgress(0 , 0 , true)
        builder.setContentIntent(resultPendingIntent)
        builder.addAction(R.drawable.ic_baseline_close_24px , getString(R.string.cancel) , actionDownloadCancel)
        builder.addAction(R.drawable.ic_baseline_watch_later_24px , getString(R.string.later) , actionDownloadLater)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            builder.setChannelId(DOWNLOAD_CHANNEL_ID)
            startForeground(progressNotify, builder.build())
        }else{
            NotificationManagerCompat.from(this).apply {
                notify(progressNotify, builder.build())
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun initNotificationChannel() {
        val name = getString(R.string.notif_channel_downloads)
        val descriptionText = getString(R.string.notif_channel_downloads)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(DOWNLOAD_CHANNEL_ID, name , importance).apply {
            description = descriptionText
            enableLights(true)
            enableVibration(true)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),null)
        }

        val notificationManager: NotificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        val notif = NotificationCompat.Builder(this)
        notif.setContentTitle("")
        notif.setContentText("")
        notif.setDefaults(0)
        notif.setCategory(NotificationCompat.CATEGORY_SERVICE)
        notif.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notif.priority = NotificationCompat.PRIORITY_DEFAULT
        notif.setOngoing(true)
        notif.setAutoCancel(false)
        notif.setVibrate(null)
        notif.setSound(null)
        notif.setSmallIcon(android.R.drawable.stat_sys_download)
        // The placeholder is posted on the channel id read from a MediaPlaybackService instance,
        // not on DOWNLOAD_CHANNEL_ID.
        notif.setChannelId(MediaPlaybackService().CHANNEL_ID)
        startForeground(progressNotify , notif.build())
    }

    /**
     * Downloads the URL into target and returns whether it ended with a usable file. Exceptions
     * outside the caught ones, such as SocketTimeoutException from execute, propagate to the
     * caller.
     */
    private fun downloadFile(url_string: String , target: File , shaChecksum: String?): Boolean {
        if (NetworkConn.isNetworkConnected(this) == false) {
            return false
        }
        //только 2 ошибки сети!
        if (network_connection_errors >= 3) {
            return false
        }
        // Starts from an empty file, so a failed attempt never leaves earlier content behind.
        try {
            if (target.exists() && target.isFile) {
                target.delete()
            }
            target.createNewFile()
        }catch (e: IOException) {
            if (target.exists()) {
                target.delete()
            }
            return false
        }

        val url = URL(url_string)
        // A new client is built for each call, with a 120 second connect timeout and a 60 minute
        // read timeout for large tracks.
        val client = OkHttpClient.Builder().retryOnConnectionFailure(true)
            .connectTimeout(120 , TimeUnit.SECONDS)
            .readTimeout(60 , TimeUnit.MINUTES).build()

        val request = Request.Builder().url(url)
            .addHeader("Connection", "keep-alive")
            .build()

        var response: Response? = null

        try{
            // Runs the call through Firebase Performance's OkHttp wrapper, which records the
            // request for monitoring.
            response = FirebasePerfOkHttpClient.execute(client.newCall(request))
        }catch (e: UnknownHostException) {
            return false
        }

        if (response != null) {
            if (response.isSuccessful) {
                val `in` = response.body()!!.byteStream()
                val `out` = FileOutputStream(target)
                val input = BufferedInputStream(`in`, BUFFER_SIZE)
                val data = ByteArray(BUFFER_SIZE)
                var count: Int
                count = 0
                try {
                    // The first pass writes zero bytes, and each pass then writes what the
                    // previous read returned until read gives -1. After every read, a cancel or
                    // later request deletes the partial file and leaves the loop.
                    while (count != -1) {
                        `out`.write(data, 0, count)
                        count = input.read(data, 0, BUFFER_SIZE)
                        if (!download_state || download_later) {
                            if (target.exists()) {
                                target.delete()
                            }
                            break
                        }
                    }
                }catch (e: SocketException) {
                    if (target.exists()) {
                        target.delete()
                    }
                    return false
                }catch (e: SSLException) {
                    if (target.exists()) {
                        target.delete()
                    }
                    return false
                }catch (e: ProtocolException) {
                    if (target.exists()) {
                        target.delete()
                    }
                    return false
                } finally {
                    `out`.flush()
                    `out`.close()
                    `in`.close()
                    response.close()
                }
            } else {
                return false
            }
        }else{
            return false
        }
        // After a cancel or later request, both checks are skipped and true is returned even
        // though the file was deleted. Callers test the flags themselves.
        if (target.exists() == false && download_state && download_later == false) {
            return false
        }
        // The whole file is hashed and compared with the server value. A mismatch deletes it so
        // the caller retries.
        if (shaChecksum != null && download_state && download_later == false) {
            val check_hash = HashUtils.sha256bytes(target.readBytes())
            if (check_hash != shaChecksum) {
                if (target.exists()) {
                    target.delete()
                }
                return false
            }
        }
        return true
    }

    /**
     * Writes an encrypted copy of the cache file to the final track path, then deletes the cache
     * file. It returns false when the source is missing or the copy fails.
     */
    private fun moveFileToEncrypt(from: File, to: File): Boolean{
        if(to.exists() && to.isFile) {
            to.delete()
        }
        to.createNewFile()

        var moved = true
        if (from.exists() && from.isFile) {
            val `in` = FileInputStream(from)
            var input = BufferedInputStream(`in` , BUFFER_SIZE)
            val data = ByteArray(BUFFER_SIZE)
            var count: Int

            // The BC provider name must be registered with the JCA, otherwise getInstance throws.
            // CTR mode with no padding keeps the output the same length as the input.
            val desCph = Cipher.getInstance("AES/CTR/NoPadding", "BC")
            // Key and IV come from string resources as their raw bytes. Their lengths must be
            // valid for AES, or init throws.
            val key = SecretKeySpec(resources.getString(R.string.encsec).toByteArray() , "AES")
            val iv = IvParameterSpec(resources.getString(R.string.enciv).toByteArray())
            desCph.init(Cipher.ENCRYPT_MODE, key, iv)
            var `out` = CipherOutputStream(FileOutputStream(to), desCph)

            count = 0
            try {
                // Uses the same write-then-read loop as downloadFile. A cancel or later request
                // deletes the partial output and breaks, leaving moved true.
                while (count != -1) {
                    `out`.write(data, 0, count)
                    count = input.read(data, 0, BUFFER_SIZE)
                    if (!download_state || download_later) {
                        if (to.exists()) {
                            to.delete()
                        }
                        break
                    }
                }
            }catch (e: IOException) {
                if (to.exists()) {
                    to.delete()
                }
                moved = false
            }catch (e: IOError) {
                if (to.exists()) {
                    to.delete()
                }
                moved = false
            }finally {
                // Closing the CipherOutputStream finishes the cipher and closes the file stream
                // beneath it.
                `out`.flush()
                `out`.close()
                `in`.close()
            }
        } else {
            return false
        }
        if (from.exists()) {
            from.delete()
        }
        return moved
    }

    /**
     * onReceive runs on the main thread, while the download worker reads these flags on its own
     * thread. Each action only sets a flag, and the loops act on it at their next check.
     */
    inner class DownloadStopReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.action != null && intent.action.equals(CANCEL_DOWNLOAD_ACTION)) {
                    download_state = false
                }
            }
            if (intent != null) {
                if (intent.action != null && intent.action.equals(PAUSE_DOWNLOAD_ACTION)) {
                    pause_state = true
                }
            }
            if (intent != null) {
                if (intent.action != null && intent.action.equals(UNPAUSE_DOWNLOAD_ACTION)) {
                    pause_state = false
                }
            }
            if (intent != null) {
                if (intent.action != null && intent.action.equals(LATER_DOWNLOAD_ACTION)) {
                    download_later = true
                }
            }
        }

    }


}
