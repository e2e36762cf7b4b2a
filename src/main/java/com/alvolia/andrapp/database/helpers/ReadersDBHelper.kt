/*
 * Stores reader records in one SQLite table and reads them back as ReaderModel objects. Each
 * public method takes a database handle from the helper, runs one statement or query, and closes
 * the handle in a finally block. When a query in count, read or readAll fails with a "no such
 * table" error, the table is created with SQL_CREATE_ENTRY. count then returns 0, while read and
 * readAll call themselves again against the new empty table. readAll calls count first to learn
 * how many rows to page through, and buildModel turns the current cursor row into a ReaderModel
 * for read and readAll.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.alvolia.andrapp.database.models.ReaderModel
import com.alvolia.andrapp.database.ops.DBContract

class ReadersDBHelper(context: Context): SQLiteOpenHelper(context, DBContract.DB_NAME, null ,DBContract.DB_VERSION) {

    companion object {
        /**
         * Companion members initialise in textual order, so the init block below runs after these
         * initialisers and replaces both strings. The DBContract-based versions are the ones
         * onCreate and the recovery paths run.
         */
        private var SQL_CREATE_ENTRY = "CREATE TABLE IF NOT EXISTS readers (id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "bio TEXT," +
                "photo TEXT," +
                "rating REAL," +
                "books_count INTEGER," +
                "updated_at TEXT," +
                "verified INTEGER DEFAULT 0" +
                ")"
        private var SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS readers"

            init {
                SQL_CREATE_ENTRY = "CREATE TABLE IF NOT EXISTS ${DBContract.ReaderEntry.TABLE_NAME} (" +
                        "${DBContract.ReaderEntry.COLUMN_ID} INTEGER PRIMARY KEY," +
                        "${DBContract.ReaderEntry.COLUMN_NAME} TEXT," +
                        "${DBContract.ReaderEntry.COLUMN_BIO} TEXT," +
                        "${DBContract.ReaderEntry.COLUMN_PHOTO} TEXT," +
                        "${DBContract.ReaderEntry.COLUMN_RATING} REAL," +
                        "${DBContract.ReaderEntry.COLUMN_BOOKS_COUNT} INTEGER," +
                        "${DBContract.ReaderEntry.COLUMN_UPDATED_AT} TEXT," +
                        "${DBContract.ReaderEntry.COLUMN_VERIFIED} INTEGER DEFAULT 0" +
                        ")"

                SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS ${DBContract.ReaderEntry.TABLE_NAME}"
            }
    }

    /**
     * Every open passes the file's stored version and DBContract.DB_VERSION to onUpgrade, even
     * when the two are equal.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        onUpgrade(db, db.version, DBContract.DB_VERSION)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    @Throws(SQLiteConstraintException::class)
    fun count(): Int {
        var cursor: Cursor? = null
        val db = this.readableDatabase

        try {
            // SQLite names the aggregate column "count(*)", which is why the next line looks the
            // column up by that text. A result with no row gives 0.
            cursor = db.rawQuery("SELECT count(*) FROM ${DBContract.ReaderEntry.TABLE_NAME} LIMIT 1", null)
            return if (cursor != null && cursor.moveToFirst())
                cursor.getInt(cursor.getColumnIndex("count(*)"))
            else
                0
        } catch (ex: SQLiteException) {
            // The table may be missing: create it, it holds no rows yet
            if (ex.message?.contains("no such table") != true) throw ex
            // The read handle is closed before the writable one is taken. In the finally block,
            // the isOpen check avoids closing this handle a second time.
            db.close()
            val writableDB = this.writableDatabase
            writableDB.execSQL(SQL_CREATE_ENTRY)
            writableDB.close()
            return 0
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(reader: ReaderModel): Boolean {
        // No verified value is put here, so a new row takes the column default of 0 from the
        // CREATE TABLE statement.
        val values = ContentValues()
        values.put(DBContract.ReaderEntry.COLUMN_ID, reader.id)
        values.put(DBContract.ReaderEntry.COLUMN_NAME, reader.name)
        values.put(DBContract.ReaderEntry.COLUMN_BIO, reader.bio)
        values.put(DBContract.ReaderEntry.COLUMN_PHOTO, reader.photo)
        values.put(DBContract.ReaderEntry.COLUMN_RATING, reader.rating)
        values.put(DBContract.ReaderEntry.COLUMN_BOOKS_COUNT, reader.books_count)
        values.put(DBContract.ReaderEntry.COLUMN_UPDATED_AT, reader.updated_at)

        val db = this.writableDatabase
        var rowId = -1L
        try {
            // SQLiteDatabase.insert returns -1 instead of throwing on a failed insert. For
            // example, a reader whose id already exists hits the primary key and yields false.
            rowId = db.insert(DBContract.ReaderEntry.TABLE_NAME, null, values)
        } finally {
            db.close()
        }

        return rowId != -1L
    }

    @Throws(SQLiteConstraintException::class)
    fun update(id: Long, reader: ReaderModel): Boolean {
        val values = ContentValues()
        // The row is matched by the id argument, while the values below also write reader.id. If
        // the two differ, the matched row's key changes to reader.id.
        val selection = "${DBContract.ReaderEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())

        values.put(DBContract.ReaderEntry.COLUMN_ID, reader.id)
        values.put(DBContract.ReaderEntry.COLUMN_NAME, reader.name)
        values.put(DBContract.ReaderEntry.COLUMN_BIO, reader.bio)
        values.put(DBContract.ReaderEntry.COLUMN_PHOTO, reader.photo)
        values.put(DBContract.ReaderEntry.COLUMN_RATING, reader.rating)
        values.put(DBContract.ReaderEntry.COLUMN_BOOKS_COUNT, reader.books_count)
        values.put(DBContract.ReaderEntry.COLUMN_UPDATED_AT, reader.updated_at)

        val db = this.writableDatabase
        try {
            // The count of affected rows is not checked, so the method returns true whenever
            // update does not throw, including when no row has that id.
            db.update(DBContract.ReaderEntry.TABLE_NAME, values, selection, selectionArgs)
        } finally {
            db.close()
        }

        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(id: Long): Boolean {
        val selection = "${DBContract.ReaderEntry.COLUMN_ID} = ?"
        val selectionArg = arrayOf(id.toString())
        val db = this.writableDatabase

        try {
            // Like update, the result is true whenever delete does not throw, whether or not a row
            // matched.
            db.delete(DBContract.ReaderEntry.TABLE_NAME, selection, selectionArg)
        } finally {
            db.close()
        }

        return true
    }

    fun read(id: Long): ReaderModel? {
        var cursor: Cursor? = null
        var reader: ReaderModel? = null
        val db = this.readableDatabase

        try {
            // id is a Long, so putting it straight into the SQL yields only digits. At most one
            // row comes back.
            cursor = db.rawQuery("SELECT * FROM ${DBContract.ReaderEntry.TABLE_NAME} WHERE ${DBContract.ReaderEntry.COLUMN_ID} = $id LIMIT 1", null)

            if (cursor != null && cursor.moveToFirst()) {
                reader = buildModel(cursor)
            }
        } catch (ex: SQLiteException) {
            // The table may be missing: create it and try again
            if (ex.message?.contains("no such table") != true) throw ex
            db.close()
            val writableDB = this.writableDatabase
            writableDB.execSQL(SQL_CREATE_ENTRY)
            writableDB.close()
            cursor?.close()
            // The retry runs against the freshly created, empty table, so it finds no row and
            // returns null.
            return this.read(id)
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
        return reader
    }

    fun readAll(): ArrayList<ReaderModel> {
        val list = ArrayList<ReaderModel>()
        var cursor: Cursor? = null
        // count opens and closes its own handle before this method takes a new one, and it makes
        // sure the table exists.
        val count = count()
        val db = this.readableDatabase

        var i = 0
        try {
            // i counts rows actually read and is also the OFFSET of the next page. With count 5,
            // pages start at offsets 0, 2 and 4; the last page holds one row, i becomes 5 and the
            // loop ends. With count 0 no query runs and the list comes back empty.
            while (i < count) {

                try {
                    cursor = db.rawQuery("SELECT * FROM ${DBContract.ReaderEntry.TABLE_NAME} LIMIT 2 OFFSET $i", null)

                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast) {
                            list.add(buildModel(cursor))
                            cursor.moveToNext()
                            i++
                        }
                    } else break

                    cursor?.close()
                } catch (ex: SQLiteException) {
                    // The table may be missing: create it and try again
                    if (ex.message?.contains("no such table") != true) throw ex
                    db.close()
                    val writableDB = this.writableDatabase
                    writableDB.execSQL(SQL_CREATE_ENTRY)
                    writableDB.close()
                    cursor?.close()
                    // The recursive call starts a new list, and this call's finally block closes
                    // the handle here.
                    return readAll()
                }
            }
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }

        return list
    }

    private fun buildModel(cursor: Cursor): ReaderModel {
        var verified = false
        try {
            // If reading verified throws IllegalStateException, as Android's cursor window does
            // for a column index of -1, verified stays false.
            verified = cursor.getInt(cursor.getColumnIndex(DBContract.ReaderEntry.COLUMN_VERIFIED)) == 1
        } catch (ex: IllegalStateException) {
            verified = false
        }


        val id = cursor.getLong(cursor.getColumnIndex(DBContract.ReaderEntry.COLUMN_ID))
        val name = cursor.getString(cursor.getColumnIndex(DBContract.ReaderEntry.COLUMN_NAME))
        val bio = cursor.getString(cursor.getColumnIndex(DBContract.ReaderEntry.COLUMN_BIO))
        val photo = cursor.getString(cursor.getColumnIndex(DBContract.ReaderEntry.COLUMN_PHOTO))
        val rating = cursor.getDouble(cursor.getColumnIndex(DBContract.ReaderEntry.COLUMN_RATING))
        val booksCount = cursor.getLong(cursor.getColumnIndex(DBContract.ReaderEntry.COLUMN_BOOKS_COUNT))
        val updatedAt = cursor.getString(cursor.getColumnIndex(DBContract.ReaderEntry.COLUMN_UPDATED_AT))

        return ReaderModel(id, name, bio, photo, rating, booksCount, updatedAt, verified)
    }

    /**
     * Overriding with an empty body replaces the default behaviour, which throws on a downgrade.
     * The existing table is kept as it is.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * No migration steps run on a version change. The table stays in its current shape, and later
     * CREATE TABLE IF NOT EXISTS calls leave an existing table untouched.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }
}
