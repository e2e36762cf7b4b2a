/*
 * Anko doAsync job that writes one saved-position row for a book, taking its database helper and
 * date formatter from the given UpdPosition. It inserts when no earlier row was passed in and
 * updates otherwise.
 */
package com.alvolia.andrapp.audio

import com.alvolia.andrapp.database.models.UserSavedPositionModel
import org.jetbrains.anko.AnkoAsyncContext
import org.joda.time.DateTime

internal class UpdLocalAsync(
        private val position: UpdPosition,
        private val positionDb: UserSavedPositionModel?,
        private val bookId: Long,
        private val trackId: Long,
        private val positionNow: Int,
        private val date: DateTime
) : Function1<AnkoAsyncContext<UpdPosition>, Unit> {

    override fun invoke(it: AnkoAsyncContext<UpdPosition>) {
        // Here listen_tracks_time grows by 10 per run: a first run stores 10, and a stored 30
        // becomes 40.
        if (positionDb == null) {
            position.userSavedPositionDBHelper.insert(
                    UserSavedPositionModel(
                            book_id = bookId,
                            track_id = trackId,
                            position = positionNow,
                            updated_at = date.toString(position.fmt),
                            listen_tracks_time = 10
                    )
            )
        } else {
            position.userSavedPositionDBHelper.update(
                    UserSavedPositionModel(
                            book_id = bookId,
                            track_id = trackId,
                            position = positionNow,
                            updated_at = date.toString(position.fmt),
                            listen_tracks_time = positionDb.listen_tracks_time + 10
                    )
            )
        }
    }
}
