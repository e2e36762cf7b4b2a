/*
 * Records a book's listening position both in the local database and on the server. upd writes
 * locally first, on the caller's thread, then hands the server save to a background task when a
 * network is connected. Local rows are keyed by book, and updates store the position plus the
 * durations of all earlier tracks of that book.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper
import com.alvolia.andrapp.database.models.UserSavedPositionModel
import com.alvolia.andrapp.utils.NetworkConn
import java.net.ConnectException
import org.jetbrains.anko.doAsync
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class UpdPosition(private val context: Context) {

    /**
     * Format for updated_at; UpdLocalAsync reads this formatter and the helper below too.
     */
    internal val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    internal var userSavedPositionDBHelper: UserSavedPositionDBHelper = UserSavedPositionDBHelper(context)
    private var userApi = UserApi(context)

    fun upd(book_id: Long, track_id: Long, positionNow: Int) {
        updLocal(book_id, track_id, positionNow)
        updRemote(book_id, track_id, positionNow)
    }

    fun updLocal(book_id: Long, track_id: Long, positionNow: Int) {
        val positionDb = userSavedPositionDBHelper.read(book_id)
        //zero time
        if (positionDb != null && positionDb.book_id == 0.toLong() &&
                positionDb.track_id == 0.toLong() && positionDb.position == 0
        ) {
            // A stored row whose book, track and position are all zero stops the write, so such a
            // row is never overwritten here.
            return
        }
        val date = DateTime.now(DateTimeZone.UTC)

        // A book's first row stores only positionNow as listen_tracks_time, without the durations
        // of earlier tracks.
        if (positionDb == null) {
            userSavedPositionDBHelper.insert(
                UserSavedPositionModel(
                    book_id = book_id,
                    track_id = track_id,
                    position = positionNow,
                    updated_at = date.toString(fmt),
                    listen_tracks_time = positionNow.toLong()
                )
            )
        } else {
            val calcListenTracksTime =
                mathListenTracksTime(book_id, track_id, positionNow)
            userSavedPositionDBHelper.update(
                UserSavedPositionModel(
                    book_id = book_id,
                    track_id = track_id,
                    position = positionNow,
                    updated_at = date.toString(fmt),
                    listen_tracks_time = calcListenTracksTime
                )
            )
        }


    }

    fun updRemote(book_id: Long, track_id: Long, positionNow: Int) {
        if (NetworkConn.isNetworkConnected(context)) {
            // The save runs off the caller's thread; a ConnectException leads to one more attempt.
            doAsync {
                try {
                    userApi.savePosition(book_id, track_id, positionNow)
                } catch (e: ConnectException) {
                    userApi.savePosition(book_id, track_id, positionNow)
                }

            }
        }
    }


    //math time
    fun mathListenTracksTime(book_id: Long, track_id: Long, positionNow: Int): Long {
        // Example: current track number 3, earlier tracks 1 and 2 lasting 600 and 900, position
        // 120 gives 1620. Values are summed as stored, with no unit conversion.
        var listen_tracks_time = positionNow.toLong()
        //находим время всех треков предыдущих в текущей книге и прибавляем к текущему
        val tracks = TracksDBHelper(context).readAllByBook(book_id)
        val track = TracksDBHelper(context).read(track_id)
        // With no tracks for the book or an unknown track id, the result is just positionNow.
        if (!tracks.isEmpty() && track != null) {
            for (this_track in tracks) {
                if (this_track.number < track.number) {
                    listen_tracks_time += this_track.duration
                }
            }
        }
        return listen_tracks_time
    }
}
