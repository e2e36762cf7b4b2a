/*
 * Builds browse lists of MediaBrowserCompat.MediaItem: build dispatches to either the library of
 * books or the tracks of one book. Local rows from BooksBDHelper, TracksDBHelper and
 * UserSavedPositionDBHelper are used first. When a book or the whole library is missing locally,
 * BooksApi is called through Anko's doAsyncResult and the result is awaited with get(). Most items
 * get an extras Bundle from createBundle carrying the explicit flag and a completion state taken
 * from the STATUS_ constants. Covers come from a cached file under the books storage directory or
 * from a blocking download, so a build call blocks its caller until any network work ends.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat

import com.alvolia.andrapp.R
import com.alvolia.andrapp.api.ApiRequest
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.database.models.TrackModel
import com.alvolia.andrapp.database.models.UserSavedPositionModel
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.Track

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutionException

import org.jetbrains.anko.doAsyncResult

/**
 * Only the Context is kept between calls; each builder creates fresh database helpers and API
 * objects from it.
 */
class AndroidAutoPlaylist(private val context: Context) {

    private var STATUS_NOT_PLAYED: Int = 0 // 	The media has not yet been played.
    private val EXTRA_IS_EXPLICIT: String = "android.media.IS_EXPLICIT" // Whether content in the MediaBrowserService is explicit.
    private val EXTRA_IS_DOWNLOADED: String = "android.media.extra.DOWNLOAD_STATUS" // The download status of the media.
    private val EXTRA_PLAY_COMPLETION_STATE: String = "android.media.extra.PLAYBACK_STATUS" // Possible playback completion states.
    private val STATUS_PARTIALLY_PLAYED: Int = 1 // 	The user has partially played this media.
    private val STATUS_FULLY_PLAYED: Int = 2 // The user has has completed playing this media.

    /**
     * Any type other than "books" is treated as a request for tracks, and book_id then selects the
     * book; its default of 0 applies only when the caller passes none.
     */
    fun build(type: String, book_id: Long = 0): ArrayList<MediaBrowserCompat.MediaItem> {

        return if (type == "books") {
            buildBooksList()
        } else {
            buildTracksList(book_id)
        }
    }

    /**
     * Returns the local library with the last listened book pinned first, or, when the library is
     * empty, a single book fetched from the server.
     */
    private fun buildBooksList(): ArrayList<MediaBrowserCompat.MediaItem> {

        val books: ArrayList<BookModel>? =
            BooksBDHelper(context).readAll()

        // A missing preference reads as 0, which the check below treats as no last listened book.
        val lastListeningBookId =
            context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                .getLong("last_listen_book", 0)

        // For an empty library the API call runs on Anko's background executor while get() blocks
        // here; if the request throws, get() rethrows it wrapped in ExecutionException. The list
        // then holds at most one browsable item, and that item has no extras bundle.
        if (books == null || books.size == 0) {
            val booksList = ArrayList<MediaBrowserCompat.MediaItem>(1)
            val book = doAsyncResult {
                BooksApi(context).getBook(19)
            }.get()

            if (book != null) {

                val description = MediaDescriptionCompat.Builder()
                    .setDescription(book.author_name)
                    .setTitle(book.title)
                    .setSubtitle(book.author_name + " • " + book.reader_name)
                    .setMediaId("book_" + book.id)

                // This branch uses the server-side Book type, so the cover comes from
                // getBookCoverBitmapRemote; without a bitmap the item simply has no icon.
                val coverBmp = getBookCoverBitmapRemote(book)
                if (coverBmp != null)
                    description.setIconBitmap(coverBmp)

                val item = MediaBrowserCompat.MediaItem(
                    description.build(),
                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                )

                booksList.add(item)
            }

            return booksList
        } else {
            if (books.size > 0) {
                val booksList = ArrayList<MediaBrowserCompat.MediaItem>(books.size)

                // Верхняя книжка - последняя, что слушали
                if (lastListeningBookId > 0) {
                    val lastListeningBook: BookModel? =
                        BooksBDHelper(context).read(lastListeningBookId)

                    if (lastListeningBook != null) {
                        // A plus_18 value of 1 becomes the explicit extra 1L; any other value
                        // yields null, and createBundle then leaves the key out.
                        val plus_18 = if (lastListeningBook.plus_18 == 1) (1).toLong() else null

                        // Only the pinned book is marked partially played; the books added in the
                        // loop below carry no completion state.
                        val description = MediaDescriptionCompat.Builder()
                            .setDescription(lastListeningBook.author_name)
                            .setTitle(lastListeningBook.title)
                            .setSubtitle(lastListeningBook.author_name + " • " + lastListeningBook.reader_name)
                            .setMediaId("book_" + lastListeningBook.id)
                            .setExtras(
                                createBundle(plus_18,
                                    STATUS_PARTIALLY_PLAYED
                                )
                            )

                        val coverBmp = getBookCoverBitmap(lastListeningBook)
                        if (coverBmp != null)
                            description.setIconBitmap(coverBmp)

                        val item = MediaBrowserCompat.MediaItem(
                            description.build(),
                            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                        )

                        booksList.add(item)
                    }
                }

                for (bookItem in books) {

                    val book = bookItem
                    // Skipping the pinned id keeps the last listened book from appearing twice.
                    if (book.id == lastListeningBookId) continue

                    val plus_18 = if (book.plus_18 == 1) (1).toLong() else null

                    val description = MediaDescriptionCompat.Builder()
                        .setDescription(book.author_name)
                        .setTitle(book.title)
                        .setSubtitle(book.author_name + " • " + book.reader_name)
                        .setMediaId("book_" + book.id)
                        .setExtras(
                            createBundle(plus_18,
                                null
                            )
                        )

                    val coverBmp = getBookCoverBitmap(book)
                    if (coverBmp != null)
                        description.setIconBitmap(coverBmp)

                    val item = MediaBrowserCompat.MediaItem(
                        description.build(),
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                    )

                    booksList.add(item)
                }

                return booksList
            }

            return ArrayList()
        }
    }

    /**
     * Builds playable track items for one book: from the server when the book is not stored
     * locally, otherwise from local tracks annotated with the saved listening position.
     */
    private fun buildTracksList(book_id: Long): ArrayList<MediaBrowserCompat.MediaItem> {

        val book: BookModel? = BooksBDHelper(context).read(book_id)

        if (book == null) {
            // Tracks are fetched for book_id, while the title used as subtitle comes from
            // getBook(19); both calls block on get(), and a thrown request surfaces as
            // ExecutionException.
            val tracks: ArrayList<Track>? = doAsyncResult {
                BooksApi(context).getTracks(book_id)
            }.get()

            val book = doAsyncResult {
                BooksApi(context).getBook(19)
            }.get()

            val childs = ArrayList<MediaBrowserCompat.MediaItem>()

            // The list stays empty unless both requests returned data and there is at least one
            // track; items use the bare track id as media id and are all marked not played.
            if (tracks != null && tracks.size > 0 && book != null) {

                for (track in tracks!!) {

                    val description = MediaDescriptionCompat.Builder()
                        .setDescription(track.name)
                        .setTitle(track.name)
                        .setSubtitle(book.title)
                        .setMediaId(track.id.toString())
                        .setExtras(
                            createBundle(null,
                                STATUS_NOT_PLAYED
                            )
                        )

                    val item = MediaBrowserCompat.MediaItem(
                        description.build(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                    )

                    childs.add(item)
                }
            }

            return childs
        } else {
            // Item order follows the order readAllByBook returns, and tracks[0] below is taken as
            // the book's first track.
            val tracks: ArrayList<TrackModel>? = TracksDBHelper(context).readAllByBook(book.id)

            if (tracks != null && tracks.size > 0) {
                val plus_18 = if (book.plus_18 == 1) (1).toLong() else null
                val userPosition: UserSavedPositionModel? =
                    UserSavedPositionDBHelper(context).read(book.id)

                val childs = ArrayList<MediaBrowserCompat.MediaItem>()

                // A saved position counts as progress when it is past 5 on the first track, when
                // it is on another track, or when the first stored track is not number 1. Example:
                // position 3 on tracks[0] numbered 1 gives no continue item, while position 120 on
                // that track, or any position on a later track, adds one.
                if (userPosition != null && (userPosition.position > 5 || userPosition.track_id != tracks[0].id || tracks[0].number != 1)) {

                    // Добавим пункт "Продолжить слушать"
                    val description = MediaDescriptionCompat.Builder()
                        .setDescription(book.title)
                        .setTitle(
                            context.getResources()
                                .getString(R.string.continue_listening)
                        )
                        .setSubtitle(book.title)
                        .setMediaId("continue")
                        .setExtras(
                            createBundle(plus_18,
                                STATUS_PARTIALLY_PLAYED,
                                book.id
                            )
                        )

                    // The item's media id is the fixed string "continue"; the book id travels in
                    // the from_position_book_id extra instead.
                    val item = MediaBrowserCompat.MediaItem(
                        description.build(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                    )
                    childs.add(item)

                    // Заполняем остатком списка

                    for (track in tracks) {
                        val status: Int

                        // Status is decided by comparing track ids, not track numbers. Example:
                        // with saved track id 42, ids 40 and 41 are fully played, 42 is partially
                        // played and 43 is not played.
                        status = if (track.id < userPosition.track_id) {
                            STATUS_FULLY_PLAYED
                        } else if (track.id == userPosition.track_id) {
                            STATUS_PARTIALLY_PLAYED
                        } else {
                            STATUS_NOT_PLAYED
                        }

                        val description = MediaDescriptionCompat.Builder()
                            .setDescription(track.name)
                            .setTitle(track.name)
                            .setSubtitle(book.title)
                            .setMediaId(track.id.toString())
                            .setExtras(
                                createBundle(plus_18,
                                    status
                                )
                            )

                        val item = MediaBrowserCompat.MediaItem(
                            description.build(),
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                        )

                        childs.add(item)
                    }

                } else {

                    // With no saved progress there is no continue item, and every track is marked
                    // not played.
                    for (track in tracks) {
                        val description = MediaDescriptionCompat.Builder()
                            .setDescription(track.name)
                            .setTitle(track.name)
                            .setSubtitle(book.title)
                            .setMediaId(track.id.toString())
                            .setExtras(
                                createBundle(plus_18,
                                    STATUS_NOT_PLAYED
                                )
                            )

                        val item = MediaBrowserCompat.MediaItem(
                            description.build(),
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                        )

                        childs.add(item)
                    }
                }

                return childs
            } else {
                // A stored book with no local tracks gives an empty list, without falling back to
                // the server.
                return ArrayList()
            }
        }
    }

        /**
         * Loads a book's cover from the local cache file, downloading it when the file is missing
         * or too small.
         */
        private fun getBookCoverBitmap(book: BookModel): Bitmap? {

            var imgBTMP: Bitmap? = null

            // The storage root defaults to the app's external files directory plus /books; a
            // stored books_storage_dir preference overrides it.
            val books_storage_dir =
                context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    .getString("books_storage_dir", context.getExternalFilesDir("").toString() + "/books")!!

            val dir = File("$books_storage_dir/" + book.id)
            val coverFile = File(dir, "cover")

            // Files of 5000 bytes or less are ignored as covers; a 3000-byte file, for example,
            // leads to a download instead.
            if (coverFile.exists() && coverFile.length() > 5000) {
                imgBTMP = BitmapFactory.decodeFile(coverFile.absolutePath)
            } else {
                // The download runs on its own thread, but join() blocks the caller until it ends.
                // On each caught exception the request is tried exactly once more. If the retry
                // throws, the handler below ends the thread quietly and null is returned.
                val threadRefreshTracks = Thread(Runnable {

                    try {
                        imgBTMP = ApiRequest(context).getImgBitmap(book.cover)
                    } catch (e: RuntimeException) {
                        imgBTMP = ApiRequest(context).getImgBitmap(book.cover)
                    } catch (e: InvocationTargetException) {
                        imgBTMP = ApiRequest(context).getImgBitmap(book.cover)
                    } catch (e: ExecutionException) {
                        imgBTMP = ApiRequest(context).getImgBitmap(book.cover)
                    } catch (e: UnknownHostException) {
                        imgBTMP = ApiRequest(context).getImgBitmap(book.cover)
                    } catch (e: SocketTimeoutException) {
                        imgBTMP = ApiRequest(context).getImgBitmap(book.cover)
                    }
                })

                threadRefreshTracks.setUncaughtExceptionHandler { _, _ -> }
                threadRefreshTracks.start()
                // join() also makes the thread's write to imgBTMP visible here before it is
                // returned.
                threadRefreshTracks.join()

            }

            return imgBTMP
        }

        /**
         * Performs the same cache lookup as getBookCoverBitmap, but for the server Book type; the
         * download runs through doAsyncResult and blocks on get(), with no retry.
         */
        private fun getBookCoverBitmapRemote(book: Book): Bitmap? {

            val books_storage_dir =
                context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    .getString("books_storage_dir", context.getExternalFilesDir("").toString() + "/books")!!

            val dir = File("$books_storage_dir/" + book.id)
            val coverFile = File(dir, "cover")

            if (coverFile.exists() && coverFile.length() > 5000) {
                return BitmapFactory.decodeFile(coverFile.absolutePath)
            } else {
                // Exceptions thrown inside the task reach here wrapped in ExecutionException, so
                // that catch handles failed downloads and the method falls through to return null.
                try {
                    val imgBTMP = doAsyncResult {
                        ApiRequest(context).getImgBitmap(book!!.cover)
                    }.get()
                    return imgBTMP
                } catch (e: SocketTimeoutException) {
                } catch (e: UnknownHostException) {
                } catch (e: ExecutionException) {
                }
            }

            return null
        }

        /**
         * Every bundle carries android_auto = true; each optional extra is written only when its
         * argument is non-null, so a null argument leaves its key out of the bundle entirely.
         */
        private fun createBundle(
            isExplicit: Long?,
            completionState: Int?,
            fromPositionBookId: Long? = null
        ): Bundle {
            val bundle = Bundle()

            bundle.putBoolean("android_auto", true)

            if (isExplicit != null)
                bundle.putLong(EXTRA_IS_EXPLICIT, isExplicit)

            if (completionState != null)
                bundle.putInt(EXTRA_PLAY_COMPLETION_STATE, completionState)

            if (fromPositionBookId != null)
                bundle.putLong("from_position_book_id", fromPositionBookId)

            return bundle
        }
    }
