/*
 * Keeps one saved listening position per book in a local SQLite table keyed by book_id, with
 * methods to count, wipe, write and look up rows. Each method opens the database through
 * readableDatabase or writableDatabase and closes it before returning, so every call reopens it
 * and runs onOpen again. clear and read recover from a missing or broken table by running the
 * CREATE TABLE statement, and read then retries itself, with readLimit bounding how deep the
 * retries go.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.alvolia.andrapp.database.models.UserSavedPositionModel
import com.alvolia.andrapp.database.ops.DBContract

class UserSavedPositionDBHelper (context: Context) : SQLiteOpenHelper(context, DBContract.DB_NAME, null, DBContract.DB_VERSION) {
    companion object {
        val DATABASE_VERSION = 7
        val DATABASE_NAME = "Alvolia.db"

        /**
         * book_id is the primary key, so the table holds at most one row per book; IF NOT EXISTS
         * lets onCreate, clear and read run this statement again without failing when the table
         * already exists.
         */
        private val SQL_CREATE_ENTRY =
                "CREATE TABLE IF NOT EXISTS " +
                        DBContract.UserSavedPositionEntry.TABLE_NAME + " (" +
                        DBContract.UserSavedPositionEntry.COLUMN_BOOK_ID + " INTEGER PRIMARY KEY," +
                        DBContract.UserSavedPositionEntry.COLUMN_TRACK_ID + " INTEGER," +
                        DBContract.UserSavedPositionEntry.COLUMN_POSITION + " INTEGER," +
                        DBContract.UserSavedPositionEntry.COLUMN_UPDATED_AT + " TEXT," +
                        DBContract.UserSavedPositionEntry.COLUMN_LISTEN_TRACKS_TIME + " INTEGER)"

        private val SQL_DELETE_ENTRY =
                "DROP TABLE IF EXISTS " + DBContract.UserSavedPositionEntry.TABLE_NAME
    }

    // Number of retries of read() after recreating the table
    private var readLimit: Int = 0

    /**
     * Hands the stored version and the contract version to onUpgrade on every open, not only when
     * they differ, and every helper method causes an open.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        onUpgrade(db, db.version, DBContract.DB_VERSION)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(UserSavedPositionDBHelper.SQL_CREATE_ENTRY)
    }

    override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
    ) {

    }

    override fun onDowngrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
    ) {
    }

    /**
     * Reads the single row that count(*) produces, looking the column up by that literal name, and
     * returns 0 if no row comes back; finally closes the database whether the query succeeds or
     * throws.
     */
    @Throws(SQLiteConstraintException::class)
    fun count(): Int {
        val db = readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                    "SELECT count(*) FROM " + DBContract.UserSavedPositionEntry.TABLE_NAME + " LIMIT 1",
                    null
            )
            return if (cursor != null && cursor.moveToFirst()) {
                cursor.getInt(cursor.getColumnIndex("count(*)"))
            } else {
                0
            }
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
    }

    /**
     * If the DELETE throws an SQLiteException, for example because the table does not exist, the
     * table is created instead, so both paths end with an empty table; true is returned in every
     * case.
     */
    @Throws(SQLiteConstraintException::class)
    fun clear(): Boolean {
        val db = writableDatabase
        try {
            db.execSQL("DELETE FROM " + DBContract.UserSavedPositionEntry.TABLE_NAME)
        } catch (e: SQLiteException) {
            db.execSQL(UserSavedPositionDBHelper.SQL_CREATE_ENTRY)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * The row id that db.insert returns is not checked, so true comes back even when a row with
     * the same book_id already exists and nothing new is written; an existing book's row is
     * changed through update.
     */
    @Throws(SQLiteConstraintException::class)
    fun insert(position: UserSavedPositionModel): Boolean {
        val values = ContentValues()
        values.put(DBContract.UserSavedPositionEntry.COLUMN_BOOK_ID, position.book_id)
        values.put(DBContract.UserSavedPositionEntry.COLUMN_TRACK_ID, position.track_id)
        values.put(DBContract.UserSavedPositionEntry.COLUMN_POSITION, position.position)
        values.put(DBContract.UserSavedPositionEntry.COLUMN_UPDATED_AT, position.updated_at)
        values.put(DBContract.UserSavedPositionEntry.COLUMN_LISTEN_TRACKS_TIME, position.listen_tracks_time)
        val db = writableDatabase
        try {
            db.insert(DBContract.UserSavedPositionEntry.TABLE_NAME, null, values)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * Overwrites track, position, timestamp and listening time of the row with a matching book_id,
     * which is used only in the WHERE clause; if no row matches, nothing changes and true is still
     * returned.
     */
    @Throws(SQLiteConstraintException::class)
    fun update(position: UserSavedPositionModel): Boolean {
        // Value for updating
        val values = ContentValues()
        val selection = DBContract.UserSavedPositionEntry.COLUMN_BOOK_ID + " = ?"
        val selectionArgs = arrayOf(position.book_id.toString())
        values.put(DBContract.UserSavedPositionEntry.COLUMN_TRACK_ID, position.track_id)
        values.put(DBContract.UserSavedPositionEntry.COLUMN_POSITION, position.position)
        values.put(DBContract.UserSavedPositionEntry.COLUMN_UPDATED_AT, position.updated_at)
        values.put(DBContract.UserSavedPositionEntry.COLUMN_LISTEN_TRACKS_TIME, position.listen_tracks_time)
        val db = writableDatabase
        try {
            db.update(DBContract.UserSavedPositionEntry.TABLE_NAME, values, selection, selectionArgs)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * Returns true whether or not a row existed for book_id.
     */
    @Throws(SQLiteConstraintException::class)
    fun delete(book_id: Long): Boolean {
        val selection = DBContract.UserSavedPositionEntry.COLUMN_BOOK_ID + " = ?"
        val selectionArgs = arrayOf(book_id.toString())
        val db = writableDatabase
        try {
            db.delete(DBContract.UserSavedPositionEntry.TABLE_NAME, selection, selectionArgs)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * Returns null when no row exists. An SQLException leads to the table being created, readLimit
     * being raised and read calling itself; the guard stops this at three failures. For example,
     * with the table missing, the first query fails, the table is created, readLimit becomes 1 and
     * the retry finds no row, so null comes back.
     */
    fun read(book_id: Long): UserSavedPositionModel? {
        if (readLimit >= 3) {
            return null
        }

        var position: UserSavedPositionModel? = null
        val db = readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                    "SELECT * FROM " + DBContract.UserSavedPositionEntry.TABLE_NAME + " WHERE book_id = " + book_id + " LIMIT 1",
                    null
            )
            if (cursor != null && cursor.moveToFirst()) {
                position = UserSavedPositionModel(
                        book_id = book_id,
                        track_id = cursor.getLong(cursor.getColumnIndex(DBContract.UserSavedPositionEntry.COLUMN_TRACK_ID)),
                        position = cursor.getInt(cursor.getColumnIndex(DBContract.UserSavedPositionEntry.COLUMN_POSITION)),
                        updated_at = cursor.getString(cursor.getColumnIndex(DBContract.UserSavedPositionEntry.COLUMN_UPDATED_AT)),
                        listen_tracks_time = cursor.getLong(cursor.getColumnIndex(DBContract.UserSavedPositionEntry.COLUMN_LISTEN_TRACKS_TIME))
                )
            }
        } catch (e: SQLException) {
            db.close()
            val writableDb = writableDatabase
            writableDb.execSQL(SQL_CREATE_ENTRY)
            writableDb.close()
            readLimit++
            cursor?.close()
            position = read(book_id)
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }

        // Reset after every call that completes, nested retries included, so the limit counts only
        // consecutive failures within one lookup.
        readLimit = 0

        return position
    }
}
