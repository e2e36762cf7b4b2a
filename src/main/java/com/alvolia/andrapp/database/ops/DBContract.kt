/*
 * Holds the SQLite database file name, the schema version and, for each table, the table name and
 * column name strings, so that schema and query code spell every identifier from one place. Each
 * nested entry class keeps its constants in a companion object, so they are read as
 * UserEntry.TABLE_NAME and so on without creating an instance. Several tables reuse the same
 * column strings, such as "id", "name" and "updated_at", so joins may need table-qualified names.
 */
package com.alvolia.andrapp.database.ops

import android.provider.BaseColumns

object DBContract{

    val DB_NAME = "Alvolia.db"
    /**
     * An Int kept beside the table constants; editing a column name below does not alter tables in
     * a database that already exists.
     */
    val DB_VERSION = 8

    /**
     * BaseColumns contributes _ID ("_id") and _COUNT ("_count"), but every entry here declares its
     * own "id" or other key columns, so code using BaseColumns._ID will not match these tables.
     */
    class UserEntry: BaseColumns {
        /**
         * These are plain val, not const val, so each is read through a getter on the companion
         * and cannot be used as an annotation argument.
         */
        companion object {
            val TABLE_NAME = "users"
            val COLUMN_ID = "id"
            val COLUMN_NAME = "name"
            val COLUMN_FULL_NAME = "full_name"
            val COLUMN_EMAIL = "email"
            val COLUMN_PHOTO = "photo"
            val COLUMN_UPDATED_AT = "updated_at"
        }
    }

    /**
     * Declares no id column of its own; user_id is the only column that names another record.
     */
    class UserOptionsEntry: BaseColumns {
        companion object {
            val TABLE_NAME = "user_options"

            val COLUMN_USER_ID = "user_id"
            val COLUMN_CLICK_VIBRO = "click_vibro"
            val COLUMN_DOWNLOAD_WIFI_ON = "download_wifi_on"
            val COLUMN_SAVING_TRAFFIC = "saving_traffic"
            val COLUMN_DOWNLOAD_QUALITY = "download_quality"
            val COLUMN_ONLINE_WIFI_QUALITY = "online_wifi_quality"
            val COLUMN_ONLINE_MOBILE_QUALITY = "online_mobile_quality"
            val COLUMN_DELETE_AFTER_LISTEN = "delete_after_listen"
        }
    }

    class ReaderEntry: BaseColumns {
        companion object {
            val TABLE_NAME = "readers"
            val COLUMN_ID = "id"
            val COLUMN_NAME = "name"
            val COLUMN_BIO = "bio"
            val COLUMN_PHOTO = "photo"
            val COLUMN_RATING = "rating"
            val COLUMN_BOOKS_COUNT = "books_count"
            val COLUMN_UPDATED_AT = "updated_at"
            val COLUMN_VERIFIED = "verified"
        }
    }

    /**
     * Uses the same column strings as ReaderEntry, so the authors and readers tables share one
     * column layout.
     */
    class AuthorEntry: BaseColumns {
        companion object {
            val TABLE_NAME = "authors"
            val COLUMN_ID = "id"
            val COLUMN_NAME = "name"
            val COLUMN_BIO = "bio"
            val COLUMN_PHOTO = "photo"
            val COLUMN_RATING = "rating"
            val COLUMN_BOOKS_COUNT = "books_count"
            val COLUMN_UPDATED_AT = "updated_at"
            val COLUMN_VERIFIED = "verified"
        }
    }

    class BookEntry: BaseColumns {
        companion object {
            val TABLE_NAME = "books"
            val COLUMN_ID = "id"
            val COLUMN_AUTHOR_ID = "author_id"
            /**
             * Author and reader names sit next to their ids, so a book row can hold a name that
             * differs from the authors or readers row if only one side is written.
             */
            val COLUMN_AUTHOR_NAME = "author_name"
            val COLUMN_READER_NAME = "reader_name"
            val COLUMN_READER_ID = "reader_id"
            val COLUMN_TITLE = "title"
            val COLUMN_SLUG = "slug"
            val COLUMN_BIO = "bio"
            val COLUMN_COVER = "cover"
            val COLUMN_DURATION = "duration"
            val COLUMN_RATING = "rating"
            /**
             * The constant name starts with a digit, but the value "plus_18" starts with a letter,
             * since an unquoted SQL identifier cannot begin with a digit.
             */
            val COLUMN_18PLUS = "plus_18"
            val COLUMN_UPDATED_AT = "updated_at"
            val COLUMN_TRACKS_COUNT = "tracks_count"
            val COLUMN_DOWNLOAD_ENABLE = "download_enable"
            val COLUMN_SERIES_NAME = "series_name"
            val COLUMN_SERIES_NUM = "series_num"
            val COLUMN_SERIES_ID = "series_id"
            val COLUMN_FOR_SUBSCRIBERS = "for_subscribers"
            /**
             * A single column, so a list of genre ids has to be packed into one value by whatever
             * code writes it.
             */
            val COLUMN_GENRES_IDS = "genres_ids"
            val COLUMN_COMMENTS_COUNT = "comments_count"
        }
    }

    class TrackEntry: BaseColumns {
        companion object{
            val TABLE_NAME = "tracks"
            val COLUMN_ID = "id"
            val COLUMN_BOOK_ID = "book_id"
            val COLUMN_AUTHOR_ID = "author_id"
            val COLUMN_READER_ID = "reader_id"
            val COLUMN_NAME = "name"
            val COLUMN_NUMBER = "number"
            val COLUMN_DURATION = "duration"
            val COLUMN_FORMAT = "format"
            val COLUMN_BITRATE = "bitrate"
            val COLUMN_NEXT_ID = "next_id"
            val COLUMN_PREV_ID = "prev_id"
            val COLUMN_UPDATED_AT = "updated_at"
        }
    }

    /**
     * Has no id column, only the token and its exp_date.
     */
    class JWTEntry: BaseColumns {
        companion object {
            val TABLE_NAME = "jwt_token"
            val COLUMN_JWT = "jwt"
            val COLUMN_EXP_DATE = "exp_date"
        }
    }

    /**
     * Has no id column; each row holds a book_id, a track_id and a position.
     */
    class UserSavedPositionEntry : BaseColumns {

        companion object {
            val TABLE_NAME = "user_saved_position"
            val COLUMN_BOOK_ID = "book_id"
            val COLUMN_TRACK_ID = "track_id"
            val COLUMN_POSITION = "position"
            val COLUMN_UPDATED_AT = "updated_at"
            val COLUMN_LISTEN_TRACKS_TIME = "listen_tracks_time"
        }
    }

    class GenreEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "genres"
            val COLUMN_ID = "id"
            val COLUMN_NAME = "name"
            val COLUMN_HEX_COLOR = "hex_color"
            val COLUMN_COVER = "cover"
            val COLUMN_CREATED_AT = "created_at"
            val COLUMN_UPDATED_AT = "updated_at"
        }
    }

    /**
     * The only column is book_id, so a row stores nothing beyond that id.
     */
    class ListenedBooks : BaseColumns {
        companion object {
            val TABLE_NAME = "listened_books"
            val COLUMN_BOOK_ID = "book_id"
        }
    }
}
