/*
 * Stores genre rows in the shared SQLite database and reads them back as GenreModel objects. Each
 * query method gets a database handle from the helper and closes it before returning, so no handle
 * outlives a call. The read paths catch SQLiteException and rethrow any whose message lacks "no
 * such table". For a missing table they create it with SQL_CREATE_ENTRY; count then returns 0,
 * while read, readByName and readAll call themselves once more against the new table. readAll
 * needs count for its page bound, so the two run one after the other, each opening and closing its
 * own handle.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.alvolia.andrapp.database.models.GenreModel
import com.alvolia.andrapp.database.ops.DBContract

/**
 * Opens the same database file and version as the other helpers on DBContract.DB_NAME. onCreate
 * runs only when that file is first made, so the read paths create the genre table themselves when
 * a query finds it missing.
 */
class GenresDBHelper(context: Context) : SQLiteOpenHelper(context, DBContract.DB_NAME, null, DBContract.DB_VERSION) {

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Runs on every open, passing the file's stored version as old and DB_VERSION as new, so
        // onUpgrade is called even when both numbers match.
        onUpgrade(db, db.version, DBContract.DB_VERSION)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    /**
     * Overriding onDowngrade stops SQLiteOpenHelper's default, which throws when the file's
     * version is above DB_VERSION, from running.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Gets the row total from the single row that count(*) always returns, reading it by that
     * column's name. An empty table gives 0, and so does a missing table, which this call creates
     * before returning.
     */
    fun count() : Int{
        val db = this.readableDatabase
        var cursor: Cursor? = null
        var result = 0
        try {
            cursor = db.rawQuery(
                    "SELECT count(*) FROM " + DBContract.GenreEntry.TABLE_NAME + " LIMIT 1", null)

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("count(*)"))
            }
        }catch (e: SQLiteException) {
            // Table is missing: create it, the result stays 0
            if (e.message?.contains("no such table") != true) throw e
            // Closes the read handle before asking for a writable one for the CREATE statement;
            // the finally block then finds db already closed and skips it.
            db.close()
            val newDB = this.writableDatabase
            newDB.execSQL(SQL_CREATE_ENTRY)
            newDB.close()
        } finally {
            if (db.isOpen) db.close()
            cursor?.close()
        }
        return result
    }

    /**
     * The id comes from the model and becomes the INTEGER PRIMARY KEY. A repeated id makes insert
     * return -1 instead of throwing, and false is returned then.
     */
    fun insert(genre: GenreModel): Boolean {
        val values = ContentValues()
        values.put(DBContract.GenreEntry.COLUMN_ID, genre.id)
        values.put(DBContract.GenreEntry.COLUMN_NAME, genre.name)
        values.put(DBContract.GenreEntry.COLUMN_HEX_COLOR, genre.hex_color)
        values.put(DBContract.GenreEntry.COLUMN_COVER, genre.cover)
        values.put(DBContract.GenreEntry.COLUMN_CREATED_AT, genre.created_at)
        values.put(DBContract.GenreEntry.COLUMN_UPDATED_AT, genre.updated_at)

        val db = this.writableDatabase
        var rowId = -1L

        try{
            rowId = db.insert(DBContract.GenreEntry.TABLE_NAME, null, values)
        } finally {
            // Closes the handle even when insert throws, so a failed call leaves no database open.
            db.close()
        }
        return rowId != -1L
    }

    /**
     * Matches the row by the id argument rather than genre.id and rewrites every other column from
     * the model, created_at included; the id column itself is not changed.
     */
    fun update(id: Long, genre: GenreModel): Boolean {
        val values = ContentValues()
        val select = DBContract.GenreEntry.COLUMN_ID + " = ?"
        val selectArgs = arrayOf(id.toString())

        values.put(DBContract.GenreEntry.COLUMN_NAME, genre.name)
        values.put(DBContract.GenreEntry.COLUMN_HEX_COLOR, genre.hex_color)
        values.put(DBContract.GenreEntry.COLUMN_COVER, genre.cover)
        values.put(DBContract.GenreEntry.COLUMN_CREATED_AT, genre.created_at)
        values.put(DBContract.GenreEntry.COLUMN_UPDATED_AT, genre.updated_at)

        val db = this.writableDatabase

        try {
            db.update(DBContract.GenreEntry.TABLE_NAME, values, select, selectArgs)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * Removes the row whose id equals the argument, passed as a bound parameter; an id with no row
     * deletes nothing.
     */
    fun delete(id: Long): Boolean {
        val select = DBContract.GenreEntry.COLUMN_ID + " = ?"
        val selectArgs = arrayOf(id.toString())

        val db = this.writableDatabase

        try {
            db.delete(DBContract.GenreEntry.TABLE_NAME, select, selectArgs)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * Builds the model from the id argument plus the row's other columns; no matching row leaves
     * result null.
     */
    fun read(id: Long): GenreModel? {
        val db = this.readableDatabase
        var cursor: Cursor? = null
        var result: GenreModel? = null
        try {
            // The Long id goes into the SQL text as decimal digits, so 42 gives "= 42 LIMIT 1" at
            // the end of the query.
            cursor = db.rawQuery(
                    "SELECT * FROM " + DBContract.GenreEntry.TABLE_NAME + " WHERE " + DBContract.GenreEntry.COLUMN_ID + " = " + id + " LIMIT 1", null)

            if (cursor != null && cursor.moveToFirst()) {
                val name = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_NAME))
                val hex_color = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_HEX_COLOR))
                val cover = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_COVER))
                val created_at = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_CREATED_AT))
                val updated_at = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_UPDATED_AT))

                result = GenreModel(id, name, hex_color, cover, created_at, updated_at)
            }
        }catch (e: SQLiteException) {
            // Table is missing: create it and retry
            if (e.message?.contains("no such table") != true) throw e
            db.close()
            val newDB = this.writableDatabase
            newDB.execSQL(SQL_CREATE_ENTRY)
            newDB.close()
            cursor?.close()
            // The table created just above is empty, so the retried call finds no row and yields
            // null. That result is returned after the finally block below has run against the
            // handles, which are already closed.
            return read(id)
        } finally {
            if (db.isOpen) db.close()
            cursor?.close()
        }
        return result
    }

    /**
     * Looks up a genre by exact name through a bound argument and reuses that argument as the
     * model's name. When several rows share the name, LIMIT 1 keeps one, and with no ORDER BY
     * SQLite decides which.
     */
    fun readByName(name: String): GenreModel? {
        val db = this.readableDatabase
        var cursor: Cursor? = null
        var result: GenreModel? = null
        try {
            cursor = db.rawQuery(
                    "SELECT * FROM " + DBContract.GenreEntry.TABLE_NAME + " WHERE " + DBContract.GenreEntry.COLUMN_NAME + " = ? LIMIT 1", arrayOf(name))

            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_ID))
                val hex_color = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_HEX_COLOR))
                val cover = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_COVER))
                val created_at = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_CREATED_AT))
                val updated_at = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_UPDATED_AT))

                result = GenreModel(id, name, hex_color, cover, created_at, updated_at)
            }
        }catch (e: SQLiteException) {
            // Table is missing: create it and retry
            if (e.message?.contains("no such table") != true) throw e
            db.close()
            val newDB = this.writableDatabase
            newDB.execSQL(SQL_CREATE_ENTRY)
            newDB.close()
            cursor?.close()
            return readByName(name)
        } finally {
            if (db.isOpen) db.close()
            cursor?.close()
        }
        return result
    }

    /**
     * Collects every genre, sorted by name in ascending order. The page loop is bounded by
     * count(), which runs before the read handle is opened because count closes its own handle. An
     * empty table gives a limit of 0, so the loop never runs and an empty list is returned.
     */
    fun readAll(): ArrayList<GenreModel> {
        val result = ArrayList<GenreModel>()
        val limit: Int = count()
        val db = this.readableDatabase
        var cursor: Cursor? = null
        try {
            var i = 0
            // Reads the table in pages of two rows; i advances once per row read
            while (i < limit) {
                // With limit 5, queries run at OFFSET 0, 2 and 4; the last returns one row, i
                // reaches 5 and the loop stops.
                cursor = db.rawQuery(
                        "SELECT * FROM " + DBContract.GenreEntry.TABLE_NAME + " ORDER BY " + DBContract.GenreEntry.COLUMN_NAME + " ASC LIMIT " + 2 + " OFFSET " + i, null)

                // An empty page, for example after rows were deleted since count() ran, leaves the
                // loop through the else branch; without it, i would not advance and the same
                // offset would be queried forever.
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        val id = cursor.getLong(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_ID))
                        val name = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_NAME))
                        val hex_color = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_HEX_COLOR))
                        val cover = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_COVER))
                        val created_at = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_CREATED_AT))
                        val updated_at = cursor.getString(cursor.getColumnIndex(DBContract.GenreEntry.COLUMN_UPDATED_AT))
                        result.add(GenreModel(id, name, hex_color, cover, created_at, updated_at))
                        cursor.moveToNext()
                        i++
                    }
                } else break
                // Each page's cursor is closed before the next rawQuery replaces the reference;
                // the finally block closes only the last one still held.
                cursor?.close()
            }
        } catch (e: SQLiteException) {
            // Table is missing: create it and retry
            if (e.message?.contains("no such table") != true) throw e
            db.close()
            val newDB = this.writableDatabase
            newDB.execSQL(SQL_CREATE_ENTRY)
            newDB.close()
            cursor?.close()
            // The retry's own count() sees the newly created, empty table, so the retry returns an
            // empty list.
            return readAll()
        } finally {
            if (db.isOpen) db.close()
            cursor?.close()
        }
        return result
    }

    companion object {
        /**
         * IF NOT EXISTS lets this statement run from onCreate and from every missing-table
         * recovery without failing on an existing table. The id column is INTEGER PRIMARY KEY, so
         * SQLite uses it as the rowid and insert reports that id as its row id.
         */
        private var SQL_CREATE_ENTRY = ("CREATE TABLE IF NOT EXISTS " + DBContract.GenreEntry.TABLE_NAME + " ("
                + DBContract.GenreEntry.COLUMN_ID + " INTEGER PRIMARY KEY,"
                + DBContract.GenreEntry.COLUMN_NAME + " TEXT,"
                + DBContract.GenreEntry.COLUMN_HEX_COLOR + " TEXT,"
                + DBContract.GenreEntry.COLUMN_COVER + " TEXT,"
                + DBContract.GenreEntry.COLUMN_CREATED_AT + " TEXT,"
                + DBContract.GenreEntry.COLUMN_UPDATED_AT + " TEXT)")

        private var SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS " + DBContract.GenreEntry.TABLE_NAME
    }
}
