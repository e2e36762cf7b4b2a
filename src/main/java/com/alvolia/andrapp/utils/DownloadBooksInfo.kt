/*
 * Answers questions about downloaded books, using files on disk and flags in the "DownloadedBooks"
 * preferences keyed by book id. The storage root comes from the "books_storage_dir" user setting,
 * with a "books" folder under the app's external files dir as the fallback. Each book lives in a
 * subfolder named by its id. isBookDownloaded inspects track files on disk, while
 * isBookPerfDownloadedSet and checkIfAllBooksDownloaded read only the flags.
 */
package com.alvolia.andrapp.utils

import android.content.Context
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import java.io.File

object DownloadBooksInfo {
    fun isBookPerfDownloadedSet(context: Context, book_id: Long): Boolean {
        val sp = context.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
        return sp.getBoolean(book_id.toString(), false)
    }
    /**
     * Returns true only when the book has at least one track and every track's file exists and is
     * at least 5000 bytes; an empty track list counts as not downloaded.
     */
    fun isBookDownloaded(context: Context, book_id: Long): Boolean {
        val books_dir = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", context.getExternalFilesDir("").toString() + "/books")!!
        val tracks = TracksDBHelper(context).readAllByBook(book_id)

        if(tracks.size > 0) {
            for (i in tracks) {
                // Track files are named by the upper-case hex SHA-1 of book id, track id and track
                // number joined with no separator; for example, book 7, track 12, number 3 hashes
                // "7123".
                val filename_sha1 = HashUtils.sha1(book_id.toString() + i.id.toString() + i.number.toString())
                val path_to_dir = "$books_dir/$book_id"
                val file = File(path_to_dir, filename_sha1)
                if (!(file.exists() && file.length() >= 5000)) {
                    return false
                }
            }
            return true
        } else {
            return false
        }
    }
    fun sizeBookDir(context: Context, book_id: Long): Long {
        var size: Long = 0;
        val books_dir = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", context.getExternalFilesDir("").toString() + "/books")!!
        val path_to_dir = "$books_dir/$book_id"
        val dir = File(path_to_dir)
        if(dir.exists()) {
            // Only files directly in the book folder are summed; subfolders are not entered.
            for (file in dir.listFiles()) {
                if (file.isFile()) {
                    size += file.length()
                }
            }
        }
        return size
    }
    fun removeBook(context: Context, book_id: Long): Boolean {
        val books_dir: String = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", context.getExternalFilesDir("").toString() + "/books")
        val path_to_dir = "$books_dir/$book_id"
        val dir = File(path_to_dir)
        if (dir.exists()) {
            // The flag is cleared only after the whole folder is deleted; a missing folder or a
            // failed delete returns false and leaves the flag as it was.
            if(dir.deleteRecursively()) {
                val sp = context.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
                sp.edit().remove(book_id.toString()).commit()
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }
    fun checkIfAllBooksDownloaded(context: Context): Boolean {
        try {
            val books = BooksBDHelper(context).readToDownload()
            val sp = context.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
            val sp_hm = sp.all

            if(books.size > 0) {
                for(i in books) {
                    // A book passes only when its id is present as a key and its stored value is
                    // true.
                    if(!(sp_hm.containsKey(i.id.toString()) && (!sp_hm.containsKey(i.id.toString()) || sp_hm.get(i.id.toString()) == true))) {
                        return false
                    }
                }
                return true
            } else {
                // An empty download list counts as all downloaded.
                return true
            }
        } catch (e: RuntimeException) {
            // A runtime failure while reading the database or preferences reports false.
            return false
        }
    }
}
