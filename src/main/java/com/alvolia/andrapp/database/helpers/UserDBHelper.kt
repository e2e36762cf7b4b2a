/*
 * Stores a user record in one SQLite table and reads it back as a UserModel, opening the database
 * file through SQLiteOpenHelper. The companion holds the CREATE statement, which onCreate runs and
 * which clear and read run again when the table turns out to be missing. clear, insert, delete and
 * update each take the writable database, run one statement and close the connection in a finally
 * block, so no connection is kept between calls. read returns the first row or null, so no set-up
 * call is needed before it.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.alvolia.andrapp.database.models.UserModel
import com.alvolia.andrapp.database.ops.DBContract

class UserDBHelper(context: Context) : SQLiteOpenHelper(context, DBContract.DB_NAME, null, DBContract.DB_VERSION) {

    companion object {
        /**
         * IF NOT EXISTS lets onCreate, clear and read run this statement again without failing on
         * an existing table. COLUMN_ID is the INTEGER PRIMARY KEY, so no two rows share an id.
         */
        private var SQL_CREATE_ENTRY = "CREATE TABLE IF NOT EXISTS ${DBContract.UserEntry.TABLE_NAME} (" +
                "${DBContract.UserEntry.COLUMN_ID} INTEGER PRIMARY KEY," +
                "${DBContract.UserEntry.COLUMN_NAME} TEXT," +
                "${DBContract.UserEntry.COLUMN_FULL_NAME} TEXT," +
                "${DBContract.UserEntry.COLUMN_EMAIL} TEXT," +
                "${DBContract.UserEntry.COLUMN_PHOTO} TEXT," +
                "${DBContract.UserEntry.COLUMN_UPDATED_AT} TEXT)"
        private val SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS ${DBContract.UserEntry.TABLE_NAME}"
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Runs the upgrade hook on every open, with the version stored in the file as the old
        // version; the onUpgrade body is empty, so this call changes nothing.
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
    fun clear(): Boolean {
        val db = writableDatabase
        try {
            db.execSQL("DELETE FROM ${DBContract.UserEntry.TABLE_NAME}")
        } catch (ex: SQLiteException) {
            db.execSQL(SQL_CREATE_ENTRY)
        } finally {
            db.close()
        }
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(user: UserModel): Boolean {
        val values = ContentValues().apply {
            put(DBContract.UserEntry.COLUMN_ID, user.id)
            put(DBContract.UserEntry.COLUMN_NAME, user.name)
            put(DBContract.UserEntry.COLUMN_FULL_NAME, user.full_name)
            put(DBContract.UserEntry.COLUMN_EMAIL, user.email)
            put(DBContract.UserEntry.COLUMN_PHOTO, user.photo)
            put(DBContract.UserEntry.COLUMN_UPDATED_AT, user.updated_at)
        }
        val db = writableDatabase
        try {
            db.insert(DBContract.UserEntry.TABLE_NAME, null, values)
        } finally {
            db.close()
        }
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(id: Long): Boolean {
        val selection = "${DBContract.UserEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())
        val db = writableDatabase
        try {
            db.delete(DBContract.UserEntry.TABLE_NAME, selection, selectionArgs)
        } finally {
            db.close()
        }
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun update(id: Long, user: UserModel): Boolean {
        val selection = "${DBContract.UserEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())
        val values = ContentValues().apply {
            // The id column is written too, so update(5, user with id 7) rekeys row 5 to 7, and
            // fails with SQLiteConstraintException if a row 7 already exists.
            put(DBContract.UserEntry.COLUMN_ID, user.id)
            put(DBContract.UserEntry.COLUMN_NAME, user.name)
            put(DBContract.UserEntry.COLUMN_FULL_NAME, user.full_name)
            put(DBContract.UserEntry.COLUMN_EMAIL, user.email)
            put(DBContract.UserEntry.COLUMN_PHOTO, user.photo)
            put(DBContract.UserEntry.COLUMN_UPDATED_AT, user.updated_at)
        }
        val db = writableDatabase
        try {
            db.update(DBContract.UserEntry.TABLE_NAME, values, selection, selectionArgs)
        } finally {
            db.close()
        }
        return true
    }

    fun read(): UserModel? {
        var res: UserModel? = null
        var c: Cursor? = null
        val db = readableDatabase
        try {
            // LIMIT 1 keeps one row; with no ORDER BY, which one comes back when several exist is
            // left to SQLite. An empty table leaves res null.
            c = db.rawQuery("select * from ${DBContract.UserEntry.TABLE_NAME} LIMIT 1", null)

            if (c != null && c.moveToFirst()) {
                val id = c.getLong(c.getColumnIndex(DBContract.UserEntry.COLUMN_ID))
                val name = c.getString(c.getColumnIndex(DBContract.UserEntry.COLUMN_NAME))
                val fullName = c.getString(c.getColumnIndex(DBContract.UserEntry.COLUMN_FULL_NAME))
                val email = c.getString(c.getColumnIndex(DBContract.UserEntry.COLUMN_EMAIL))
                val photo = c.getString(c.getColumnIndex(DBContract.UserEntry.COLUMN_PHOTO))
                val updateAt = c.getString(c.getColumnIndex(DBContract.UserEntry.COLUMN_UPDATED_AT))
                res = UserModel(id, name, fullName, email, photo, updateAt)
            }
        } catch(ex: SQLiteException){
            // The table may be missing: create it and query again
            if (ex.message?.contains("no such table") != true) throw ex
            // The read connection is closed before a writable one creates the table; the recursive
            // read then queries the new, empty table and returns null.
            db.close()
            val db = writableDatabase
            db.execSQL(SQL_CREATE_ENTRY)
            db.close()
            c?.close()
            return read()
        } finally {
            if (db.isOpen) db.close()
            c?.close()
        }

        return res
    }
}
