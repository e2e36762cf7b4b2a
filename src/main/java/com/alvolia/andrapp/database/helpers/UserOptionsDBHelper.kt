/*
 * Keeps per-user option settings in a SQLite table, one row per user_id, and maps rows to and from
 * UserOptionsModel. insert and read make sure the table exists, insert by running the CREATE
 * statement before every insert and read by creating it after a failed query, so either can be the
 * first call. delete, update and updateValue assume the table exists and match the row by user_id
 * through a bound selection argument. insert, delete, update, updateValue and read each take the
 * writable database and close it before returning normally, so no connection is shared between
 * calls.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.alvolia.andrapp.database.models.UserOptionsModel
import com.alvolia.andrapp.database.ops.DBContract

/**
 * Same database file and version as UserDBHelper. If that helper created the file, this table can
 * be missing, which read and insert handle.
 */
class UserOptionsDBHelper(context: Context) : SQLiteOpenHelper(context, DBContract.DB_NAME, null, DBContract.DB_VERSION) {

    companion object {
        val DATABASE_VERSION = 7
        val DATABASE_NAME = "Alvolia.db"
        /**
         * Flag options are INTEGER columns and quality options TEXT; user_id is the INTEGER
         * PRIMARY KEY, so there is at most one options row per user.
         */
        private var SQL_CREATE_ENTRY = "CREATE TABLE IF NOT EXISTS ${DBContract.UserOptionsEntry.TABLE_NAME} (" +
                "${DBContract.UserOptionsEntry.COLUMN_USER_ID} INTEGER PRIMARY KEY," +
                "${DBContract.UserOptionsEntry.COLUMN_CLICK_VIBRO} INTEGER," +
                "${DBContract.UserOptionsEntry.COLUMN_DOWNLOAD_WIFI_ON} INTEGER," +
                "${DBContract.UserOptionsEntry.COLUMN_SAVING_TRAFFIC} INTEGER," +
                "${DBContract.UserOptionsEntry.COLUMN_DOWNLOAD_QUALITY} TEXT," +
                "${DBContract.UserOptionsEntry.COLUMN_ONLINE_MOBILE_QUALITY} TEXT," +
                "${DBContract.UserOptionsEntry.COLUMN_ONLINE_WIFI_QUALITY} TEXT," +
                "${DBContract.UserOptionsEntry.COLUMN_DELETE_AFTER_LISTEN} INTEGER)"
        private val SQL_DELETE_ENTRY = "DELETE TABLE IF EXISTS ${DBContract.UserOptionsEntry.TABLE_NAME}"
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // As in UserDBHelper, the upgrade hook runs on every open with the stored version, and its
        // empty body changes nothing.
        onUpgrade(db, db.version, DBContract.DB_VERSION)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(model: UserOptionsModel): Boolean {
        val db = writableDatabase
        // ContentValues matches columns by name, so the put order here need not follow the column
        // order in SQL_CREATE_ENTRY.
        val values = ContentValues().apply {
            // A second insert for the same user_id breaks the key. db.insert then returns -1
            // instead of throwing, and false is returned.
            put(DBContract.UserOptionsEntry.COLUMN_USER_ID, model.user_id)
            put(DBContract.UserOptionsEntry.COLUMN_CLICK_VIBRO, model.click_vibro)
            put(DBContract.UserOptionsEntry.COLUMN_DOWNLOAD_WIFI_ON, model.download_wifi_on)
            put(DBContract.UserOptionsEntry.COLUMN_DOWNLOAD_QUALITY, model.download_quality)
            put(DBContract.UserOptionsEntry.COLUMN_SAVING_TRAFFIC, model.saving_traffic)
            put(DBContract.UserOptionsEntry.COLUMN_ONLINE_WIFI_QUALITY, model.online_wifi_quality)
            put(DBContract.UserOptionsEntry.COLUMN_ONLINE_MOBILE_QUALITY, model.online_mobile_quality)
            put(DBContract.UserOptionsEntry.COLUMN_DELETE_AFTER_LISTEN, model.delete_after_listen)
        }
        // The table may be missing when another helper made the database file.
        db.execSQL(SQL_CREATE_ENTRY)
        val rowId = db.insert(DBContract.UserOptionsEntry.TABLE_NAME, null, values)
        db.close()
        return rowId != -1L
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(user_id: Long): Boolean {
        // When no row has this user_id, the table is unchanged and true is still returned; the
        // table is not created first, so on a missing table db.delete raises SQLiteException.
        val db = writableDatabase

        val selection = "${DBContract.UserOptionsEntry.COLUMN_USER_ID} = ?"
        val selectionArgs = arrayOf(user_id.toString())
        db.delete(DBContract.UserOptionsEntry.TABLE_NAME, selection, selectionArgs)
        db.close()
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun update(user_id: Long, model: UserOptionsModel): Boolean {
        val db = writableDatabase

        val selection = "${DBContract.UserOptionsEntry.COLUMN_USER_ID} = ?"
        val selectionArgs = arrayOf(user_id.toString())
        val values = ContentValues().apply {
            // Writing user_id into the values can rekey the row: update(4, model with user_id 9)
            // moves row 4 to key 9, and fails with SQLiteConstraintException if 9 is already
            // taken.
            put(DBContract.UserOptionsEntry.COLUMN_USER_ID, model.user_id)
            put(DBContract.UserOptionsEntry.COLUMN_CLICK_VIBRO, model.click_vibro)
            put(DBContract.UserOptionsEntry.COLUMN_DOWNLOAD_WIFI_ON, model.download_wifi_on)
            put(DBContract.UserOptionsEntry.COLUMN_DOWNLOAD_QUALITY, model.download_quality)
            put(DBContract.UserOptionsEntry.COLUMN_SAVING_TRAFFIC, model.saving_traffic)
            put(DBContract.UserOptionsEntry.COLUMN_ONLINE_WIFI_QUALITY, model.online_wifi_quality)
            put(DBContract.UserOptionsEntry.COLUMN_ONLINE_MOBILE_QUALITY, model.online_mobile_quality)
            put(DBContract.UserOptionsEntry.COLUMN_DELETE_AFTER_LISTEN, model.delete_after_listen)
        }
        db.update(DBContract.UserOptionsEntry.TABLE_NAME, values, selection, selectionArgs)
        db.close()
        return true
    }

    /**
     * Changes one column of one user's row: field is used as the column name as given and value is
     * bound as text, which SQLite's column affinity converts, so updateValue(3,
     * COLUMN_CLICK_VIBRO, "1") stores the integer 1 in that INTEGER column. Zero matched rows
     * still return true.
     */
    @Throws(SQLiteConstraintException::class)
    fun updateValue(user_id: Long, field: String, value: String): Boolean {
        val db = writableDatabase

        val selection = "${DBContract.UserOptionsEntry.COLUMN_USER_ID} = ?"
        val selectionArgs = arrayOf(user_id.toString())
        val values = ContentValues().apply {
            put(field, value)
        }
        db.update(DBContract.UserOptionsEntry.TABLE_NAME, values, selection, selectionArgs)
        db.close()
        return true
    }

    fun read(user_id: Long): UserOptionsModel? {
        val db = writableDatabase
        // user_id is a Long, so splicing it into the SQL yields only a number; the WHERE on the
        // primary key gives at most one row.
        val select = "SELECT * FROM ${DBContract.UserOptionsEntry.TABLE_NAME}" +
                " WHERE ${DBContract.UserOptionsEntry.COLUMN_USER_ID} = $user_id"
        var cursor: Cursor? = null
        // Unlike UserDBHelper.read, every SQLiteException is caught here whatever its message, and
        // the query is not run again.
        try {
            cursor = db.rawQuery(select, null)
        } catch (ex: SQLiteException) {
            // The table may be missing: create it, nothing to read then
            db.execSQL(SQL_CREATE_ENTRY)
        }
        var res: UserOptionsModel? = null
        // cursor stays null when the query failed, and moveToFirst is false when no row matches,
        // so both cases return null.
        if (cursor != null && cursor.moveToFirst()) {
            val click_vibro = cursor.getInt(cursor.getColumnIndex(DBContract.UserOptionsEntry.COLUMN_CLICK_VIBRO))
            val download_wifi_on = cursor.getInt(cursor.getColumnIndex(DBContract.UserOptionsEntry.COLUMN_DOWNLOAD_WIFI_ON))
            val saving_traffic = cursor.getInt(cursor.getColumnIndex(DBContract.UserOptionsEntry.COLUMN_SAVING_TRAFFIC))
            val download_quality = cursor.getString(cursor.getColumnIndex(DBContract.UserOptionsEntry.COLUMN_DOWNLOAD_QUALITY))
            val online_wifi_quality = cursor.getString(cursor.getColumnIndex(DBContract.UserOptionsEntry.COLUMN_ONLINE_WIFI_QUALITY))
            val online_mobile_quality = cursor.getString(cursor.getColumnIndex(DBContract.UserOptionsEntry.COLUMN_ONLINE_MOBILE_QUALITY))
            val delete_after_listen = cursor.getInt(cursor.getColumnIndex(DBContract.UserOptionsEntry.COLUMN_DELETE_AFTER_LISTEN))
            // The model takes user_id from the argument rather than the row; the two are equal
            // because the WHERE matched on it.
            res = UserOptionsModel(user_id, click_vibro, download_wifi_on, saving_traffic, download_quality,
                    online_wifi_quality, online_mobile_quality, delete_after_listen)
            cursor.close()
        }
        db.close()
        return res
    }
}
