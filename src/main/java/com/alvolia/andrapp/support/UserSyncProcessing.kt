/*
 * Keeps the local database and settings in step with the server for the signed-in account. The
 * constructor fetches the account once and blocks until that finishes, and the book and user steps
 * read that cached user, so a failed fetch makes them do nothing. sync() runs the book and user
 * steps on a joined thread, then starts tracks, positions, genres and listened marks in the
 * background. bgSync() returns early for a short or long-expired token or while playing, and
 * otherwise runs everything in the background. Books, positions and the user row follow
 * newer-timestamp-wins rules, while authors, readers and genres are overwritten on each fetch.
 */
package com.alvolia.andrapp.support

import android.content.Context
import com.auth0.android.jwt.JWT
import com.alvolia.andrapp.api.AuthorsApi
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.api.GenresApi
import com.alvolia.andrapp.api.ReadersApi
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.AuthorsDBHelper
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.GenresDBHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.database.helpers.ReadersDBHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper
import com.alvolia.andrapp.database.models.AuthorModel
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.database.models.GenreModel
import com.alvolia.andrapp.database.models.ReaderModel
import com.alvolia.andrapp.database.models.TrackModel
import com.alvolia.andrapp.database.models.UserModel
import com.alvolia.andrapp.database.models.UserSavedPositionModel
import com.alvolia.andrapp.objects.user.User
import com.alvolia.andrapp.utils.DownloadBooksInfo
import com.alvolia.andrapp.utils.NetworkConn
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import net.danlew.android.joda.JodaTimeAndroid
import org.jetbrains.anko.doAsync
import org.joda.time.format.DateTimeFormat

/**
 * wlr is handed unchanged to each API call made here, and context reaches every database helper
 * and preferences file.
 */
class UserSyncProcessing(internal val context: Context, internal val wlr: Boolean = true) {

    /**
     * Set only by the constructor's fetch and never refreshed, so a long-lived instance keeps
     * working from the account as it was at construction; null when the fetch failed.
     */
    private var user: User? = null

    private val userApi: UserApi
    private val booksApi: BooksApi
    private val authorsApi: AuthorsApi
    private val readersApi: ReadersApi
    private val genresApi: GenresApi

    /**
     * Parses the server and database updated_at strings; every comparison divides millis by 1000,
     * so two stamps in the same second count as equal. A string that does not match the pattern
     * makes parseDateTime throw.
     */
    val fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")!!

    init {
        JodaTimeAndroid.init(context)
        userApi = UserApi(context)
        booksApi = BooksApi(context)
        authorsApi = AuthorsApi(context)
        readersApi = ReadersApi(context)
        genresApi = GenresApi(context)

        // The fetch runs on its own thread, but join() still makes the constructor wait for it. A
        // timeout gets exactly one retry; any other failure, or a second one, leaves user null.
        var thread = Thread {
            try {
                user = userApi.getMe(wlr)
            } catch (e: TimeoutException) {
                // Retry once on timeout
                user = try { userApi.getMe(wlr) } catch (e2: Exception) { null }
            } catch (e: Exception) {
            }
        }
        thread.start()
        thread.join()
    }

    /**
     * Returns true on every path, offline included, so the result carries no success information.
     * The book and user steps finish before it returns; the rest continues in the background.
     */
    fun sync(): Boolean {
        if (!NetworkConn.isNetworkConnected(context)) {
            return true
        }

        // Read before any clearing, so it still holds the previous account for the id comparison
        // below.
        val userModel = UserDBHelper(context).read()
        if (user != null) {
            // The server's email setting, when present, overwrites the local preference before
            // syncNotifStates reads it at the end of this method, so the value sent back matches
            // the server.
            if (user!!.email_notify != null) {
                context
                    .getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("email_notifications", user!!.email_notify!!)
                    .apply()
            }
        }
        if (userModel != null && user != null) {
            // A different account from the stored one: before any sync, the last-listened book is
            // forgotten and the books, tracks, positions, listened marks and user row are wiped, so
            // the previous account's data is not merged in.
            if (userModel.id != user!!.id) {
                context
                    .getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    .edit()
                    .remove("last_listen_book")
                    .apply()
                fullClear()
            }
        }

        // Read after the possible removal above, so after an account switch this is 0 and the else
        // branch runs.
        val lastBook = context
            .getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            .getLong("last_listen_book", 0)

        // Example: last_listen_book 42 with 42 in must_listen_list syncs book 42 first, so the
        // current book is stored before the rest of the list; onlyMyBooks then syncs 42 again with
        // the others. Without a user the safe call yields null and the else branch runs.
        if (lastBook > 0 && user?.must_listen_list?.contains(lastBook) == true) {
            val thread = Thread {
                syncBook(lastBook)
                onlyMyBooks()
                syncUser()
            }
            thread.start()
            // Both branches join, so the caller blocks until the books and user row are written;
            // the background block below relies on the book table already being filled.
            thread.join()
        } else {
            val thread = Thread {
                syncUser()
                onlyMyBooks()
            }
            thread.start()
            thread.join()
        }

        // Runs after sync has returned. onlyTracksByBooks fetches tracks for whatever books
        // onlyMyBooks left in the table, so it must follow the join above.
        doAsync {
            userApi.bkmCountUpd(wlr)
            onlyTracksByBooks()
            fullSyncPositions()
            syncGenres()
            ListenedBooksDBHelper(context).update(wlr)
        }

        syncNotifStates()

        return true
    }

    /**
     * Background variant that returns true whether or not anything ran; each early return below
     * skips the whole sync.
     */
    fun bgSync(): Boolean {
        if (!NetworkConn.isNetworkConnected(context)) {
            return true
        }

        val jwt = context
            .getSharedPreferences("AppCache", Context.MODE_PRIVATE)
            .getString("jwt", "")!!
        
        // Tokens shorter than five characters, including a missing one, end the call here.
        if (jwt.length < 5) {
            return true
        }
        
        try {
            // isExpired is given a leeway of 60*60*24*29 = 2,505,600 seconds, so only a token more
            // than 29 days past its expiry stops the sync; a token that fails to decode throws and
            // is caught below.
            if (jwt.length > 5 && JWT(jwt).isExpired(((60 * 60 * 24 * 29).toLong()))) {
                return true
            }
        } catch (e: RuntimeException) {
            return true
        } catch (e: StackOverflowError) {
            return true
        } catch (e: ExecutionException) {
            return true
        }

        // No background sync runs while the played flag in AppStates is set.
        if (context.getSharedPreferences("AppStates", Context.MODE_PRIVATE)
            .getBoolean("played", false)) {
            return true
        }

        if (user != null) {
            if (user!!.email_notify != null) {
                context
                    .getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("email_notifications", user!!.email_notify!!)
                    .apply()
            }
        }

        // Positions are merged before the book step, and syncMyBooks refreshes tracks for each
        // listed book itself, unlike the onlyMyBooks path in sync.
        doAsync {
            userApi.bkmCountUpd(wlr)
            fullSyncPositions()
            syncUser()
            syncMyBooks()
            userApi.pingUUID(wlr)
            syncGenres()
            ListenedBooksDBHelper(context).update(wlr)
        }

        return true
    }

    /**
     * Local removal only: the book row, its tracks and its offline info go, with no network check
     * and no server call, while its saved position stays.
     */
    fun deleteFromMyBooks(book_id: Long): Boolean {
        BooksBDHelper(context).delete(book_id)
        TracksDBHelper(context).deleteByBook(book_id)

        // Delete offline info
        DownloadBooksInfo.removeBook(context, book_id)

        return true
    }

    /**
     * When offline nothing is fetched yet true is still returned, so callers cannot tell an added
     * book from a skipped one.
     */
    fun addToMyBooks(book_id: Long): Boolean {
        if (!NetworkConn.isNetworkConnected(context)) {
            return true
        }
        syncBook(book_id)
        syncBookTracks(book_id)

        return true
    }

    /**
     * Makes the book table match must_listen_list: rows whose id is not listed lose their row and
     * tracks, then each listed id is fetched through syncBook. A null user or null list leaves the
     * table untouched; returns false only when offline.
     */
    internal fun onlyMyBooks(): Boolean {
        if (!NetworkConn.isNetworkConnected(context)) {
            return false
        }

        if (this.user != null) {
            if (this.user!!.must_listen_list != null) {
                val bookModels = BooksBDHelper(context).readAll()
                if (bookModels.size > 0) {
                    for (book in bookModels) {
                        if (!user!!.must_listen_list!!.contains(book.id)) {
                            BooksBDHelper(context).delete(book.id)
                            TracksDBHelper(context).deleteByBook(book.id)
                        }
                    }
                }

                // One blocking book request per id on the calling thread, and each successful one
                // also starts a background author and reader fetch.
                user!!.must_listen_list!!.forEach {
                    syncBook(it)
                }
            }
        }

        return true
    }

    /**
     * syncBookTracks fetches the book and its track list again, so this costs two requests per
     * stored book.
     */
    private fun onlyTracksByBooks(): Boolean {
        if (!NetworkConn.isNetworkConnected(context)) {
            return false
        }

        if (this.user != null) {
            val userBookModels = BooksBDHelper(context).readAll()
            if (userBookModels.size > 0) {
                for (book in userBookModels) {
                    syncBookTracks(book.id)
                }
            }
        }

        return true
    }

    /**
     * Same pruning as onlyMyBooks, but each listed book also gets its tracks replaced through
     * syncBookTracks.
     */
    private fun syncMyBooks(): Boolean {
        if (!NetworkConn.isNetworkConnected(context)) {
            return false
        }

        if (this.user != null) {
            if (this.user!!.must_listen_list != null) {
                val bookModels = BooksBDHelper(context).readAll()
                if (bookModels.size > 0) {
                    for (book in bookModels) {
                        if (!user!!.must_listen_list!!.contains(book.id)) {
                            BooksBDHelper(context).delete(book.id)
                            TracksDBHelper(context).deleteByBook(book.id)
                        }
                    }
                }

                user!!.must_listen_list!!.forEach {
                    syncBook(it)
                    syncBookTracks(it)
                }
            }
        }

        return true
    }

    /**
     * Fetches one book and stores it, its saved position and, in the background, its author and
     * reader. A null response or no network changes nothing.
     */
    internal fun syncBook(book_id: Long) {
        if (!NetworkConn.isNetworkConnected(context)) {
            return
        }

        val book = booksApi.getBook(book_id, false, wlr)
        // A fetched book with id 1 is skipped before any write.
        if (book != null && book.id == 1L) {
            return
        }

        if (book != null) {
            val model = BookModel(
                book.id,
                book.author_id,
                book.author_name,
                book.reader_id,
                book.reader_name,
                book.title,
                book.slug,
                book.bio,
                book.cover,
                book.duration,
                book.rating,
                if (book.plus_18) 1 else 0,
                book.updated_at,
                book.tracks_count,
                for_subscribers = if (book.for_subscribers) 1 else 0,
                series_name = book.series_name,
                series_num = book.series_num,
                series_id = book.series_id,
                genres_ids = book.genres_ids,
                comments_count = book.comments_count
            )

            val dbbook = BooksBDHelper(context).read(book_id)
            if (dbbook == null) {
                BooksBDHelper(context).insert(model)
            }
            if (dbbook != null) {
                // Stored stamps of five characters or fewer are overwritten without comparing.
                // Otherwise the server copy wins when its second is equal or later: server 100 s
                // against stored 100 s updates, while 99 s against 100 s does not.
                if (dbbook.updated_at.length > 5) {
                    val bod = fmt.parseDateTime(book.updated_at).millis / 1000
                    val dbod = fmt.parseDateTime(dbbook.updated_at).millis / 1000

                    if (bod >= dbod) {
                        BooksBDHelper(context).update(book.id, model)
                    }
                } else {
                    BooksBDHelper(context).update(book.id, model)
                }
            }

            if (book.saved_position != null) {
                val savedModel = UserSavedPositionModel(
                    book.saved_position!!.book_id,
                    book.saved_position!!.track_id,
                    book.saved_position!!.position,
                    book.saved_position!!.updated_at,
                    book.saved_position!!.listen_tracks_time
                )

                val bdsp = UserSavedPositionDBHelper(context).read(book.id)
                if (bdsp == null) {
                    UserSavedPositionDBHelper(context).insert(savedModel)
                }
                // The newer side wins: a later server stamp overwrites the local row, an earlier
                // one sends the local position to the server, and equal seconds do nothing.
                if (bdsp != null) {
                    val bsp =
                        fmt.parseDateTime(book.saved_position!!.updated_at).millis / 1000
                    val sp = fmt.parseDateTime(bdsp.updated_at).millis / 1000

                    if (bsp > sp) {
                        UserSavedPositionDBHelper(context).update(savedModel)
                    }

                    if (bsp < sp) {
                        userApi.savePosition(bdsp.book_id, bdsp.track_id, bdsp.position, wlr)
                    }
                }
            }

            // Author and reader are fetched off this thread, so they may be written after syncBook
            // and its caller have moved on.
            doAsync {
                syncAuthor(book.author_id)
                syncReader(book.reader_id)
            }
        }
    }

    /**
     * Old tracks are deleted only once both the book and the track list arrived, so a failed
     * request keeps the previous tracks; an empty list clears them.
     */
    private fun syncBookTracks(book_id: Long) {
        if (!NetworkConn.isNetworkConnected(context)) {
            return
        }

        val book = booksApi.getBook(book_id, wlr = wlr)
        if (book != null && book.id == 1L) {
            return
        }
        val tracks = booksApi.getTracks(book_id, wlr)

        if (book != null && tracks != null) {
            TracksDBHelper(context).deleteByBook(book_id)

            tracks.forEach {
                TracksDBHelper(context).insert(
                    TrackModel(
                        it.id,
                        it.book_id,
                        it.book_title,
                        it.author_id,
                        it.author_name,
                        it.reader_id,
                        it.reader_name,
                        it.name,
                        it.number,
                        it.duration,
                        it.format,
                        it.bitrate,
                        it.next_id,
                        it.prev_id,
                        it.updated_at
                    )
                )
            }
        }
    }

    /**
     * Applies the same newer-wins merge as syncBook to every position the server returns; a null
     * list does nothing, and local positions the server lacks are not sent.
     */
    private fun fullSyncPositions() {
        if (!NetworkConn.isNetworkConnected(context)) {
            return
        }

        val positionsList = userApi.allSavedPositions(wlr)

        positionsList?.forEach { position ->
            val spModel = UserSavedPositionModel(
                position.book_id,
                position.track_id,
                position.position,
                position.updated_at,
                position.listen_tracks_time
            )

            val bdsp = UserSavedPositionDBHelper(context).read(position.book_id)
            if (bdsp == null) {
                UserSavedPositionDBHelper(context).insert(spModel)
            }
            if (bdsp != null) {
                val bsp = fmt.parseDateTime(position.updated_at).millis / 1000
                val sp = fmt.parseDateTime(bdsp.updated_at).millis / 1000

                if (bsp > sp) {
                    UserSavedPositionDBHelper(context).update(spModel)
                }

                if (bsp < sp) {
                    userApi.savePosition(bdsp.book_id, bdsp.track_id, bdsp.position, wlr)
                }
            }
        }
    }

    /**
     * Upsert with no timestamp check and no network check: an existing row is overwritten by
     * whatever the server returns, and a null author leaves it alone.
     */
    private fun syncAuthor(author_id: Long) {
        val author = authorsApi.getAuthor(author_id, wlr)
        if (author != null) {
            val bdauthor = AuthorsDBHelper(context).read(author_id)
            if (bdauthor != null) {
                AuthorsDBHelper(context).update(
                    author_id,
                    AuthorModel(
                        author.id,
                        author.name,
                        author.bio,
                        author.photo,
                        author.rating,
                        author.books_count,
                        author.updated_at,
                        author.verified
                    )
                )
            } else {
                AuthorsDBHelper(context).insert(
                    AuthorModel(
                        author.id,
                        author.name,
                        author.bio,
                        author.photo,
                        author.rating,
                        author.books_count,
                        author.updated_at,
                        author.verified
                    )
                )
            }
        }
    }

    /**
     * Same upsert as syncAuthor, applied to readers.
     */
    private fun syncReader(reader_id: Long) {
        val reader = readersApi.getReader(reader_id, wlr)
        if (reader != null) {
            val bdreader = ReadersDBHelper(context).read(reader_id)
            if (bdreader != null) {
                ReadersDBHelper(context).update(
                    reader_id,
                    ReaderModel(
                        reader.id,
                        reader.name,
                        reader.bio,
                        reader.photo,
                        reader.rating,
                        reader.books_count,
                        reader.updated_at,
                        reader.verified
                    )
                )
            } else {
                ReadersDBHelper(context).insert(
                    ReaderModel(
                        reader.id,
                        reader.name,
                        reader.bio,
                        reader.photo,
                        reader.rating,
                        reader.books_count,
                        reader.updated_at,
                        reader.verified
                    )
                )
            }
        }
    }

    /**
     * The fetched user replaces the stored row only when its updated_at second is strictly later;
     * with no stored row it is inserted. Nothing happens without a fetched user.
     */
    internal fun syncUser() {
        val userModel = UserDBHelper(context).read()

        if (user != null) {
            if (userModel != null) {
                val bdu = fmt.parseDateTime(user!!.updated_at).millis / 1000
                val pu = fmt.parseDateTime(userModel.updated_at).millis / 1000

                if (bdu > pu) {
                    UserDBHelper(context).update(
                        user!!.id,
                        UserModel(
                            user!!.id,
                            user!!.name,
                            user!!.full_name,
                            user!!.email,
                            user!!.photo,
                            user!!.updated_at
                        )
                    )
                }
            } else {
                UserDBHelper(context).insert(
                    UserModel(
                        user!!.id,
                        user!!.name,
                        user!!.full_name,
                        user!!.email,
                        user!!.photo,
                        user!!.updated_at
                    )
                )
            }
        }
    }

    /**
     * Wipes the account's data but keeps authors, readers and genres, which are overwritten on
     * their next fetch anyway.
     */
    private fun fullClear() {
        TracksDBHelper(context).clear()
        BooksBDHelper(context).clear()
        UserSavedPositionDBHelper(context).clear()
        UserDBHelper(context).clear()
        ListenedBooksDBHelper(context).clear()
    }

    /**
     * Both preferences default to true when unset and are sent as "1" or "0"; install_uuid falls
     * back to its default. The requests go out in the background after sync returns.
     */
    private fun syncNotifStates() {
        val isPrefP = context
            .getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            .getBoolean("push_notifications", true)

        val isPrefE = context
            .getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            .getBoolean("email_notifications", true)

        val uuid = context
            .getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            .getString("install_uuid", "")!!

        val sendPP = if (isPrefP) { "1" } else { "0" }
        val sendPE = if (isPrefE) { "1" } else { "0" }

        doAsync {
            userApi.setPushNotif(uuid, sendPP, wlr)
            userApi.setEmailNotif(sendPE, wlr)
        }
    }

    /**
     * Inserts new genres and overwrites existing ones by id; genres missing from the response are
     * not removed, and a null or empty response changes nothing.
     */
    private fun syncGenres() {
        val genres = genresApi.getGenres(wlr = wlr)
        if (genres != null && genres.size > 0) {
            genres.forEach {
                val isGenre = GenresDBHelper(context).read(it.id)
                if (isGenre == null) {
                    GenresDBHelper(context).insert(
                        GenreModel(
                            it.id,
                            it.name,
                            it.hex_color,
                            it.cover,
                            it.created_at,
                            it.updated_at
                        )
                    )
                }
                if (isGenre != null) {
                    GenresDBHelper(context).update(
                        it.id,
                        GenreModel(
                            it.id,
                            it.name,
                            it.hex_color,
                            it.cover,
                            it.created_at,
                            it.updated_at
                        )
                    )
                }
            }
        }
    }
}
