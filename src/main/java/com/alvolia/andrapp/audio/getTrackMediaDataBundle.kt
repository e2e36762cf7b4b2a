/*
 * Builds, on an AsyncTask background thread, a Bundle describing one track id: track and book
 * fields, neighbour ids, flags and cover bytes. Track and book come from the local database first
 * and from the books API otherwise; if either is not found, the Bundle is returned empty. The
 * cover is read from the book's folder or, when no file exists there, fetched and JPEG-encoded.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.system.ErrnoException
import com.alvolia.andrapp.R
import com.alvolia.andrapp.api.ApiRequest
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.utils.DownloadBooksInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class getTrackMediaDataBundle(private val context: Context) : AsyncTask<Long, Int, Bundle>() {
    override fun doInBackground(vararg params: Long?): Bundle {
        val bundle = Bundle()
        val api = BooksApi(context)
        // The first parameter is the track id and must not be null.
        val track_id = params[0]!!
        // /books dir
        val externalStorage = context.getExternalFilesDir("").toString()
        val preferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        // The storage root defaults to a books folder in the app's external files dir; each book
        // has a subfolder named by its id.
        val dir = preferences.getString("books_storage_dir", "$externalStorage/books")!!

        var track = TracksDBHelper(context).read(track_id)?.toDataObject()?: api.getTrack(track_id)
        if (track !== null) {
            var book =
                BooksBDHelper(context).read(track.book_id)?.toDataObject()?:api.getBook(track.book_id)
            if (book != null) {


                val book_cover = File("$dir/${book.id}", "cover")
                // A cover file of 1000 bytes or less is not bundled, and since it exists it is not
                // fetched either, so that book gets no book_cover key.
                if (book_cover.exists() && book_cover.length() > 1000) {
                    bundle.putByteArray("book_cover", book_cover.readBytes())
                }
                if (!book_cover.exists()) {
                    var cover: Bitmap? = null
                    val stream = ByteArrayOutputStream()
                    // Network and runtime failures are swallowed here so that the bundled drawable
                    // is used instead.
                    try {
                        cover = ApiRequest(context).getImgBitmap(book.cover)
                    }catch (e: SocketTimeoutException) {

                    }catch (e: RuntimeException) {

                    }catch (e: ConnectException) {

                    }catch (e: ErrnoException) {

                    }catch (e: UnknownHostException) {

                    }
                    if (cover == null) {
                        cover = BitmapFactory.decodeResource(context.resources, R.drawable.tlen1)
                    }

                    if (cover != null) {
                        cover.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        bundle.putByteArray("book_cover", stream.toByteArray())
                        // The bitmap is recycled once its bytes are copied, so it cannot be drawn
                        // afterwards.
                        cover.recycle()
                    }
                }
                // Flags are stored as the Long 1 and left out when false, so readers must treat a
                // missing key as false.
                if (book.plus_18) {
                    bundle.putLong("track_is_explicit", 1)
                }

                if(DownloadBooksInfo.isBookPerfDownloadedSet(context, book.id)) {
                    bundle.putLong("book_is_downloaded", 1)
                }

                bundle.putString("cover", book.cover)
                bundle.putLong("track_id", track.id)
                bundle.putLong("book_id", track.book_id)
                bundle.putString("track_name", track.name)
                bundle.putLong("track_duration", track.duration)
                bundle.putString("book_title", book.title)
                bundle.putString("author_name", book.author_name)
                bundle.putString("reader_name", book.reader_name)
                bundle.putString("track_number", track.number.toString())
                // A missing neighbour track is written as 0 for both next_track and prev_track.
                if (track.next_id == null) {
                    bundle.putLong("next_track", 0)
                } else {
                    bundle.putLong("next_track", track.next_id!!)
                }

                if (track.prev_id == null) {
                    bundle.putLong("prev_track", 0)
                } else {
                    bundle.putLong("prev_track", track.prev_id!!)
                }

            }
        }
        return bundle
    }
}
