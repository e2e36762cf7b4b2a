/*
 * Manages the on-disk storage of downloaded books. It reads the to-download book list from the
 * database and shows free space, cache size, the total size of the books folder and the size of
 * each book's folder. It lets the user wipe the cache, all books or one book. Flipping the SD-card
 * switch picks a new "books" directory, and moveIfNewDir moves matching book folders there on a
 * background thread through copyDir and findInBooks before the new path is saved. buildContent
 * rebuilds the whole screen and reloads storagePath from preferences before the other methods read
 * it.
 */
package com.alvolia.andrapp.settings

import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.R
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.utils.BytesConverter
import com.alvolia.andrapp.utils.DownloadBooksInfo
import com.alvolia.andrapp.utils.StorageChoiser
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class StorageSettingsActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var longOpsBar: ProgressBar
    private lateinit var storeOnSD: Switch
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * Reloaded by every buildContent call; copyDir and countFiles read it, which relies on
     * buildContent having already run in onCreate.
     */
    private lateinit var books: ArrayList<BookModel>
    /**
     * Book ids filled only once in onCreate; findInBooks matches folder names against this list,
     * so it is not refreshed by buildContent.
     */
    private val booksArr = ArrayList<Long>()
    private lateinit var storageDir: LinearLayout
    private lateinit var storageDirText: TextView
    private lateinit var appHaveSpace: TextView
    /**
     * Empty until buildContent reads the "books_storage_dir" preference; haveSpaceText resolves
     * free space from this path.
     */
    private var storagePath: String = ""
    private var permissState = false
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private var runDialog = true
    protected val WAKE_LOCK_TAG = "Alvolia::ChangeBooksDirWakeLock"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_storage_settings)

        toolbar = findViewById(R.id.toolbar)
        longOpsBar = findViewById(R.id.longOpsBar)
        swipeToRefresh = findViewById(R.id.swipeToRefresh)
        storageDir = findViewById(R.id.storageDir)
        storageDirText = findViewById(R.id.storageDirText)
        appHaveSpace = findViewById(R.id.app_have_space)
        storeOnSD = findViewById(R.id.storeOnSD)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)

        val dbHlp = BooksBDHelper(this)
        val books = dbHlp.readToDownload()
        // i always equals the current list size, so add(i, id) simply appends the ids in database
        // order.
        if (books.size > 0) {
            var i = 0
            for (book in books) {
                booksArr.add(i, book.id)
                i++
            }
        }

        val prefs = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        storeOnSD.isChecked = prefs.getBoolean("storage_on_sdcard", false)

        // Both branches run the same steps and differ only in the storage flag passed to
        // getFilePath and the flag saved. moveIfNewDir must run before the preference is written,
        // because it compares the new path with the stored one to decide whether anything moves.
        storeOnSD.setOnClickListener {
            if (storeOnSD.isChecked) {
                val chooser = StorageChoiser(this)
                val path = chooser.getFilePath(true) + "/books"
                val dir = File(path)
                if (!dir.exists())
                    dir.mkdirs()
                dir.setWritable(true)
                moveIfNewDir(path)
                val prefs = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                prefs.edit().putString("books_storage_dir", path).putBoolean("storage_on_sdcard", true).apply()

                haveSpaceText()
            }

            if (!storeOnSD.isChecked) {
                val chooser = StorageChoiser(this)
                val path = chooser.getFilePath(false) + "/books"
                val dir = File(path)
                if (!dir.exists())
                    dir.mkdirs()
                dir.setWritable(true)
                moveIfNewDir(path)
                val prefs = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                prefs.edit().putString("books_storage_dir", path).putBoolean("storage_on_sdcard", false).apply()

                haveSpaceText()
            }
            buildContent()
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // A swipe refresh rebuilds everything; buildContent clears the refreshing flag at its end.
        swipeToRefresh.setOnRefreshListener {
            buildContent()
        }
        buildContent()
    }

    override fun onStop() {
        super.onStop()
        // The flag is set here and in onStart, but none of the shown methods read it.
        runDialog = false
    }

    override fun onStart() {
        super.onStart()
        runDialog = true
    }

    override fun onRestart() {
        super.onRestart()
        // Cleared on restart so a grant recorded by onRequestPermissionsResult is seen at most
        // once.
        if (permissState) {
            permissState = false
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()

        buildContent()
    }

    /**
     * Reports free space on the volume holding storagePath and turns the text red when bytesToMb
     * reports under 500.
     */
    private fun haveSpaceText() {
        appHaveSpace.text = getString(R.string.app_have_space) + BytesConverter.convertBytesToText(File(storagePath).freeSpace)
        if (BytesConverter.bytesToMb(File(storagePath).freeSpace) < 500)
            appHaveSpace.setTextColor(appHaveSpace.resources.getColor(R.color.remove_red))
        appHaveSpace.visibility = VISIBLE
    }

    fun buildContent() {
        // The progress bar is skipped during a swipe refresh so two loading indicators don't show
        // at once.
        if (!swipeToRefresh.isRefreshing)
            longOpsBar.visibility = VISIBLE

        // Falls back to the "books" subfolder of the app's external files directory when no path
        // was saved.
        storagePath = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", "${this.getExternalFilesDir("")}/books")!!

        storageDirText.text = storagePath
        haveSpaceText()

        books = BooksBDHelper(this).readToDownload()

        val cacheDir = File(this.cacheDir.toString())
        // Integer division truncates to whole megabytes: 3,500,000 bytes gives 3417 KB, then 3 Mb,
        // and anything under 1 MB shows 0.
        val cacheSize = if (cacheDir.exists()) folderSize(cacheDir) / 1024 / 1024 else 0

        this.findViewById<TextView>(R.id.cacheSize).text = "$cacheSize Mb"
        // Listeners are reassigned on each rebuild, replacing the previous ones, so clicks don't
        // stack.
        this.findViewById<ImageButton>(R.id.deleteCache).setOnClickListener {
            MaterialDialog(this).show {
                title(R.string.are_u_sure)
                message(R.string.delete_data_mess)
                positiveButton(R.string.yes) {
                    cacheDir.deleteRecursively()
                    buildContent()
                }
                negativeButton(R.string.no)
            }
        }

        val booksDir = File(storagePath)
        val booksDirSize = if (booksDir.exists()) folderSize(booksDir) / 1024 / 1024 else 0

        this.findViewById<TextView>(R.id.booksSize).text = "$booksDirSize Mb"
        this.findViewById<ImageButton>(R.id.deleteBooks).setOnClickListener {
            MaterialDialog(this).show {
                title(R.string.are_u_sure)
                message(R.string.delete_data_mess)
                positiveButton(R.string.yes) {
                    // Clears the download flag for every listed book and wipes the
                    // "DownloadedBooks" preferences before the whole folder is removed; with an
                    // empty list only the folder is deleted.
                    if (books.size > 0) {
                        for (book in books) {
                            BooksBDHelper(this@StorageSettingsActivity).unsetDownload(book.id)
                        }
                        getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit().clear().apply()
                    }
                    booksDir.deleteRecursively()
                    buildContent()
                }
                negativeButton(R.string.no)
            }
        }

        val sizesContainer = this.findViewById<LinearLayout>(R.id.booksSizesContainer)
        // Cleared first so repeated rebuilds don't append duplicate cards.
        sizesContainer.removeAllViews()
        if (books.size > 0) {
            for (book in books) {
                if (book != null) {
                    val card = LayoutInflater.from(this).inflate(R.layout.book_storage_management, null)
                    // The card's view id is the book id narrowed to Int.
                    card.id = book.id.toInt()
                    val book_title = card.findViewById<TextView>(R.id.book_title)
                    val book_size = card.findViewById<TextView>(R.id.book_size)
                    val delete_book = card.findViewById<ImageButton>(R.id.delete_book)

                    book_title.text = book.title
                    // Each book's files live in a subfolder named after its id.
                    val currentBookDir = File("$storagePath/${book.id}")
                    // This value is in whole megabytes.
                    val book_size_mb = if (currentBookDir.exists()) folderSize(currentBookDir) / 1024 / 1024 else 0
                    book_size.text = "$book_size_mb Mb"
                    delete_book.setOnClickListener {
                        MaterialDialog(this).show {
                            title(R.string.are_u_sure)
                            message(R.string.delete_data_mess)
                            positiveButton(R.string.yes) {
                                BooksBDHelper(this@StorageSettingsActivity).unsetDownload(book.id)
                                DownloadBooksInfo.removeBook(this@StorageSettingsActivity, book.id)
                                buildContent()
                            }
                            negativeButton(R.string.no)
                        }
                    }
                    sizesContainer.addView(card)
                }
            }
        }

        longOpsBar.visibility = GONE
        swipeToRefresh.isRefreshing = false
    }

    /**
     * Sums file lengths recursively. list() returns null for a non-directory or on an I/O error,
     * which then counts as 0.
     */
    private fun folderSize(dir: File): Long {
        var length: Long = 0
        dir.list()?.let {
            for (fileName in it) {
                val file = File(dir.absolutePath, fileName)
                if (file.isFile)
                    length += file.length()
                if (file.isDirectory)
                    length += folderSize(
                        file
                    )
            }
        }
        return length
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Records a grant only for request code 2 with exactly one granted result.
        if (requestCode == 2 && grantResults.size == 1 && grantResults[0] == PERMISSION_GRANTED) {
            permissState = true
        }
    }

    /**
     * Moves rather than copies: files are deleted once copied. A subdirectory is followed only
     * when its name is a book id known to findInBooks; plain files at any level are always moved.
     * Emptied source directories stay behind for moveIfNewDir to remove.
     */
    fun copyDir(source: File, target: File, dialog: MaterialDialog? = null) {
        if (source.isDirectory) {
            if (!target.exists()) target.mkdirs()
            for (item in source.list()) {
                if (!File(source, item).isFile) {
                    if (books.size <= 0 || !findInBooks(item))
                        continue
                }
                copyDir(File(source, item), File(target, item), dialog)
            }
        }
        if (source.isFile) {
            if (!target.parentFile.exists()) target.parentFile.mkdirs()
            val `in`: InputStream = FileInputStream(source)
            val out: OutputStream = FileOutputStream(target)
            // Copy the bits from input stream to output stream
            val step = 1024 * 5
            val buf = ByteArray(step)
            var len: Int
            val bis = BufferedInputStream(`in`, step)
            len = bis.read(buf, 0, step)
            while (len != -1) {
                out.write(buf, 0, len)
                len = bis.read(buf, 0, step)
            }
            `in`.close()
            out.close()
            // The source is deleted only after both streams are closed.
            source.delete()
        }
    }

    /**
     * Applies the same subdirectory filter as copyDir, so it counts exactly the files copyDir
     * would move.
     */
    private fun countFiles(source: File): Int {
        var intToReturn = 0
        if (source.isDirectory) {
            for (item in source.list()) {
                if (!File(source, item).isFile) {
                    if (books.size <= 0 || !findInBooks(item))
                        continue
                }
                intToReturn += countFiles(File(source, item))
            }
        }
        if (source.isFile) {
            intToReturn += 1
        }
        return intToReturn
    }

    /**
     * A partial wake lock with a 1,600,000 ms timeout (about 26.7 minutes) keeps the CPU running
     * while files move.
     */
    private fun moveIfNewDir(newDir: String) {
        if (!wakeLock.isHeld)
            wakeLock.acquire(1600000)
        
        val booksDirStr = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", "${this.getExternalFilesDir("")}/books")
        // When the stored path already equals the new one, nothing is moved.
        if (booksDirStr != newDir) {
            // The dialog ignores taps outside it and doesn't auto-dismiss; the background task
            // cancels it once done.
            val dialog = MaterialDialog(this).show {
                title(R.string.move_files)
                message(R.string.please_wait)
                noAutoDismiss()
                setCanceledOnTouchOutside(false)
            }
            // Copying runs on a background thread; uiThread returns to the main thread to touch
            // views and release the lock.
            doAsync {
                copyDir(File(booksDirStr), File(newDir), dialog)
                val rootDir = File(booksDirStr)
                val children: Array<String> = rootDir.list() ?: arrayOf()
                if (children.isNotEmpty()) {
                    // Remove the emptied book folders left in the old directory
                    for (item in children) {
                        // File.delete removes only empty directories, so a book folder that still
                        // holds anything is left in place.
                        if (File(booksDirStr, item).isDirectory) {
                            if (findInBooks(item)) {
                                val toDelDir = File(booksDirStr, item)
                                toDelDir.delete()
                            }
                        }
                    }
                }
                uiThread {
                    dialog.cancel()
                    buildContent()
                    if (wakeLock.isHeld)
                        wakeLock.release()
                }
            }
        }
    }

    /**
     * Compares each id's decimal string to the folder name: "12" matches id 12, but "012" does
     * not.
     */
    fun findInBooks(find: String): Boolean {
        if (booksArr.size == 0)
            return false
        for (id in booksArr) {
            if (id.toString() == find)
                return true
        }
        return false
    }
}
