/*
 * Holds a saved listening position for one book and track and converts it into a
 * UserSavedPosition.
 */
package com.alvolia.andrapp.database.models

import com.alvolia.andrapp.objects.user.UserSavedPosition

class UserSavedPositionModel(val book_id: Long, val track_id: Long, val position: Int, val
                              updated_at:String, val listen_tracks_time:Long) {

    /**
     * The first two arguments are fixed at 0 and the slot after position gets an empty string;
     * only the stored fields carry over.
     */
    fun toDataObject() : UserSavedPosition {
        return UserSavedPosition(0, 0,
                book_id, track_id, position, "", updated_at, listen_tracks_time)
    }
}
