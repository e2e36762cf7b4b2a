/*
 * Stores audio tracks in one SQLite table and turns rows back into TrackModel objects. Each public
 * method opens its own database handle from SQLiteOpenHelper and closes it before returning, so no
 * connection is held between calls. When a read finds the table missing, it creates the table from
 * SQL_CREATE_ENTRY and then retries or reports zero, so callers work even when the database exists
 * without this table. buildModel completes each model by asking the book, author and reader
 * helpers for the rows whose ids the track stores, and uses an empty string whenever one of those
 * lookups returns null.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.alvolia.andrapp.database.models.TrackModel
import com.alvolia.andrapp.database.ops.DBContract

class TracksDBHelper(context: Context) : SQLiteOpenHelper(context, DBContract.DB_NAME, null, DBContract.DB_VERSION) {
    /**
     * This empty override stops SQLiteOpenHelper from throwing when the stored version is higher
     * than DB_VERSION, and the table and its rows are left untouched.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }

    /**
     * The body is empty, so a version change neither migrates nor drops the table; adding a column
     * to SQL_CREATE_ENTRY alone does not alter a table that already exists, because the statement
     * uses IF NOT EXISTS.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }

    // Runs the upgrade hook on every open, not only when the version changes
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // oldVersion is the version stored in the file; with the empty onUpgrade this call leaves
        // the schema as it is.
        onUpgrade(db, db.version, DBContract.DB_VERSION)
    }

    /**
     * Each of these helpers is built from the same context and is used only by buildModel, to turn
     * a track's book, author and reader ids into display names.
     */
    private val booksBDHelper = BooksBDHelper(context)
    private val authorsDBHelper = AuthorsDBHelper(context)
    private val readersDBHelper = ReadersDBHelper(context)

    companion object {
        // Kotlin runs this initializer and then the init block below, in source order, when the
        // companion is first loaded, so every caller sees the statement rebuilt from DBContract
        // names and not this literal text.
        private var SQL_CREATE_ENTRY = "CREATE TABLE IF NOT EXISTS tracks (" +
                "id INTEGER PRIMARY KEY," +
                "book_id INTEGER," +
                "author_id INTEGER," +
                "reader_id INTEGER," +
                "name TEXT," +
                "number INTEGER," +
                "duration INTEGER," +
                "format TEXT," +
                "bitrate INTEGER," +
                "next_id INTEGER," +
                "prev_id INTEGER," +
                "updated_at TEXT)"

        private var SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS tracks"

        init {
            SQL_CREATE_ENTRY = "CREATE TABLE IF NOT EXISTS ${DBContract.TrackEntry.TABLE_NAME} (" +
                "${DBContract.TrackEntry.COLUMN_ID} INTEGER PRIMARY KEY," +
                "${DBContract.TrackEntry.COLUMN_BOOK_ID} INTEGER," +
                "${DBContract.TrackEntry.COLUMN_AUTHOR_ID} INTEGER," +
                "${DBContract.TrackEntry.COLUMN_READER_ID} INTEGER," +
                "${DBContract.TrackEntry.COLUMN_NAME} TEXT," +
                "${DBContract.TrackEntry.COLUMN_NUMBER} INTEGER," +
                "${DBContract.TrackEntry.COLUMN_DURATION} INTEGER," +
                "${DBContract.TrackEntry.COLUMN_FORMAT} TEXT," +
                "${DBContract.TrackEntry.COLUMN_BITRATE} INTEGER," +
                "${DBContract.TrackEntry.COLUMN_NEXT_ID} INTEGER," +
                "${DBContract.TrackEntry.COLUMN_PREV_ID} INTEGER," +
                "${DBContract.TrackEntry.COLUMN_UPDATED_AT} TEXT)"

            SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS ${DBContract.TrackEntry.TABLE_NAME}"
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // SQLiteOpenHelper calls this only when the database has no stored version yet; the IF NOT
        // EXISTS clause lets the recovery paths below run the same statement again without error.
        db.execSQL(SQL_CREATE_ENTRY)
    }

    @Throws(SQLiteConstraintException::class)
    fun clear(): Boolean {
        val db = writableDatabase
        // The DELETE keeps the table and removes every row; if it fails with any SQLiteException,
        // the table is created instead, so the table ends up empty either way and true is
        // returned.
        try {
            db.execSQL("DELETE FROM " + DBContract.TrackEntry.TABLE_NAME)
        } catch (ex: SQLiteException) {
            db.execSQL(SQL_CREATE_ENTRY)
        }
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun count(book_id: Long? = null): Int {
        val db = readableDatabase
        var cursor: Cursor? = null
        // Counts every track, or only one book's tracks when book_id is given; for book_id = 7 the
        // query filters COLUMN_BOOK_ID = 7, and because count(*) yields exactly one row, LIMIT 1
        // does not change the result.
        var query = "SELECT count(*) FROM " + DBContract.TrackEntry.TABLE_NAME + " LIMIT 1"
        if (book_id != null) {
            query = "SELECT count(*) FROM " + DBContract.TrackEntry.TABLE_NAME + " WHERE " + DBContract.TrackEntry.COLUMN_BOOK_ID + " = " + book_id.toString() + " LIMIT 1"
        }
        try {
            cursor = db.rawQuery(query, null)
            if (cursor != null && cursor.moveToFirst()) {
                // The column is looked up by the label count(*), which is the name SQLite gives an
                // unaliased count(*) expression.
                return cursor.getInt(cursor.getColumnIndex("count(*)"))
            }
        } catch (ex: SQLiteException) {
            // Table is missing: create it, it holds no tracks yet
            if (ex.message?.contains("no such table") != true) throw ex
            // The read handle is closed before getWritableDatabase is called so that the create
            // runs on a writable handle; the finally block then closes db only if it is still
            // open.
            db.close()
            val dbW = writableDatabase
            dbW.execSQL(SQL_CREATE_ENTRY)
            dbW.close()
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
        // Reached when the query returns no row, or right after the table was created, when it can
        // hold no tracks.
        return 0
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(track: TrackModel): Boolean {
        val values = ContentValues()
        // The id is written explicitly, so the row keeps the caller's id rather than a new rowid;
        // a duplicate id makes db.insert return -1 without throwing, and false is returned.
        values.put(DBContract.TrackEntry.COLUMN_ID, track.id)
        values.put(DBContract.TrackEntry.COLUMN_BOOK_ID, track.book_id)
        values.put(DBContract.TrackEntry.COLUMN_AUTHOR_ID, track.author_id)
        values.put(DBContract.TrackEntry.COLUMN_READER_ID, track.reader_id)
        values.put(DBContract.TrackEntry.COLUMN_NAME, track.name)
        values.put(DBContract.TrackEntry.COLUMN_NUMBER, track.number)
        values.put(DBContract.TrackEntry.COLUMN_DURATION, track.duration)
        values.put(DBContract.TrackEntry.COLUMN_FORMAT, track.format)
        values.put(DBContract.TrackEntry.COLUMN_BITRATE, track.bitrate)
        values.put(DBContract.TrackEntry.COLUMN_NEXT_ID, track.next_id)
        values.put(DBContract.TrackEntry.COLUMN_PREV_ID, track.prev_id)
        values.put(DBContract.TrackEntry.COLUMN_UPDATED_AT, track.updated_at)

        val db = writableDatabase
        var rowId = -1L
        try {
            // db.insert returns the new rowid, or -1 on failure; because id is an INTEGER PRIMARY
            // KEY, the rowid equals track.id.
            rowId = db.insert(DBContract.TrackEntry.TABLE_NAME, null, values)
        } finally {
            db.close()
        }
        return rowId != -1L
    }

    @Throws(SQLiteConstraintException::class)
    fun update(id: Long, track: TrackModel): Boolean {
        val values = ContentValues()
        // The row is found by the id argument rather than track.id, and every other column is
        // overwritten from track.
        val select = DBContract.TrackEntry.COLUMN_ID + " = ?"
        val selectArgs = arrayOf(id.toString())
        values.put(DBContract.TrackEntry.COLUMN_BOOK_ID, track.book_id)
        values.put(DBContract.TrackEntry.COLUMN_AUTHOR_ID, track.author_id)
        values.put(DBContract.TrackEntry.COLUMN_READER_ID, track.reader_id)
        values.put(DBContract.TrackEntry.COLUMN_NAME, track.name)
        values.put(DBContract.TrackEntry.COLUMN_NUMBER, track.number)
        values.put(DBContract.TrackEntry.COLUMN_DURATION, track.duration)
        values.put(DBContract.TrackEntry.COLUMN_FORMAT, track.format)
        values.put(DBContract.TrackEntry.COLUMN_BITRATE, track.bitrate)
        values.put(DBContract.TrackEntry.COLUMN_NEXT_ID, track.next_id)
        values.put(DBContract.TrackEntry.COLUMN_PREV_ID, track.prev_id)
        values.put(DBContract.TrackEntry.COLUMN_UPDATED_AT, track.updated_at)
        val db = writableDatabase
        try {
            db.update(DBContract.TrackEntry.TABLE_NAME, values, select, selectArgs)
        } finally {
            db.close()
        }
        // The number of changed rows is not checked, so true is returned even when no row has this
        // id.
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(id: Long): Boolean {
        val select = DBContract.TrackEntry.COLUMN_ID + " = ?"
        // The id is bound as text; the INTEGER affinity of the id column converts it to a number
        // before the comparison, so matching is by number.
        val selectArgs = arrayOf(id.toString())
        val db = writableDatabase
        try {
            db.delete(DBContract.TrackEntry.TABLE_NAME, select, selectArgs)
        } finally {
            db.close()
        }
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun deleteByBook(book_id: Long): Boolean {
        val db = writableDatabase
        val select = DBContract.TrackEntry.COLUMN_BOOK_ID + " = ?"
        val selectArgs = arrayOf(book_id.toString())
        try {
            // Unlike delete, this handles any SQLiteException by creating the table, so a missing
            // table counts as having nothing to delete and true is still returned.
            db.delete(DBContract.TrackEntry.TABLE_NAME, select, selectArgs)
        } catch (ex: SQLiteException) {
            db.execSQL(SQL_CREATE_ENTRY)
        } finally {
            db.close()
        }
        return true
    }

    fun read(id: Long): TrackModel? {
        val db = readableDatabase
        var track: TrackModel? = null
        var cursor: Cursor? = null
        try {
            // The id is a Long written straight into the SQL text, so only digits and an optional
            // minus sign can reach the query.
            var query = "SELECT * FROM " + DBContract.TrackEntry.TABLE_NAME + " WHERE " + DBContract.TrackEntry.COLUMN_ID + " = " + id.toString() + " LIMIT 1"
            cursor = db.rawQuery(query, null)
            if (cursor != null && cursor.moveToFirst()) {
                track = buildModel(cursor)
            }
        } catch (ex: SQLiteException) {
            // Table is missing: create it and retry
            if (ex.message?.contains("no such table") != true) throw ex
            db.close()
            val dbW = writableDatabase
            dbW.execSQL(SQL_CREATE_ENTRY)
            dbW.close()
            cursor?.close()
            // The retry opens a fresh handle; the table now exists and is empty, so the second
            // call finds no row and returns null without recursing again.
            return read(id)
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
        return track
    }

    fun readAllByBook(book_id: Long): ArrayList<TrackModel> {
        var result = ArrayList<TrackModel>()
        // count opens and closes its own handle, and its result bounds the paging loop, so rows
        // added after this point are not fetched.
        val count = count(book_id)
        val db = readableDatabase
        var cursor: Cursor? = null
        var index = 0
        try {
            // Tracks are fetched in pages of two, ordered by number
            while (index < count) {
                try {
                    // index grows by one for each row read, so it is always the offset of the next
                    // unread row; with count 5 the offsets are 0, 2 and 4, which read two, two and
                    // one row.
                    var query = "SELECT * FROM " + DBContract.TrackEntry.TABLE_NAME + " WHERE " + DBContract.TrackEntry.COLUMN_BOOK_ID + " = " + book_id.toString() + " ORDER BY " + DBContract.TrackEntry.COLUMN_NUMBER + " ASC LIMIT 2 OFFSET " + index.toString()
                    cursor = db.rawQuery(query, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast) {
                            val model = buildModel(cursor)
                            result.add(model)
                            index++
                            cursor.moveToNext()
                        }
                    } else break
                    // Each page's cursor is closed before the next query reassigns the variable,
                    // and the finally block closes only the last one; an empty page ends the loop
                    // early, for example when rows were deleted after count ran.
                    cursor?.close()
                } catch (ex: SQLiteException) {
                    if (ex.message?.contains("no such table") != true) throw ex
                    db.close()
                    val dbW = writableDatabase
                    dbW.execSQL(SQL_CREATE_ENTRY)
                    dbW.close()
                    cursor?.close()
                    // The recursive call starts again from an empty list; its recount runs on the
                    // newly created, empty table and returns zero, so it returns an empty list.
                    return readAllByBook(book_id)
                }
            }
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
        return result
    }

    fun readByBookAndNumber(book_id: Long, number: Int): TrackModel? {
        val db = readableDatabase
        var track: TrackModel? = null
        var cursor: Cursor? = null
        try {
            // If several rows share both book_id and number, LIMIT 1 without ORDER BY returns
            // whichever of them SQLite yields first.
            var query = "SELECT * FROM " + DBContract.TrackEntry.TABLE_NAME + " WHERE " + DBContract.TrackEntry.COLUMN_BOOK_ID + " = " + book_id.toString() + " AND " + DBContract.TrackEntry.COLUMN_NUMBER + " = " + number.toString() + " LIMIT 1"
            cursor = db.rawQuery(query, null)
            if (cursor != null && cursor.moveToFirst()) {
                track = buildModel(cursor)
            }
        } catch (ex: SQLiteException) {
            if (ex.message?.contains("no such table") != true) throw ex
            db.close()
            val dbW = writableDatabase
            dbW.execSQL(SQL_CREATE_ENTRY)
            dbW.close()
            cursor?.close()
            return readByBookAndNumber(book_id, number)
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
        return track
    }

    private fun buildModel(cursor: Cursor): TrackModel {
        // Reads the row under the cursor without moving it, and looks up every column by name, so
        // the column order of SELECT * does not matter; each call also makes three lookups through
        // the other helpers, so reading n tracks costs 3n extra reads.
        val id = cursor.getLong(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_ID))
        val book_id = cursor.getLong(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_BOOK_ID))
        val author_id = cursor.getLong(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_AUTHOR_ID))
        val reader_id = cursor.getLong(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_READER_ID))

        val book = booksBDHelper.read(book_id)
        val author = authorsDBHelper.read(author_id)
        val reader = readersDBHelper.read(reader_id)

        val name = cursor.getString(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_NAME))
        val duration = cursor.getLong(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_DURATION))
        val format = cursor.getString(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_FORMAT))
        val bitrate = cursor.getInt(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_BITRATE))
        val number = cursor.getInt(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_NUMBER))
        val updated_at = cursor.getString(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_UPDATED_AT))

        // isNull is checked first because getLong does not report NULL, so a missing next or
        // previous link becomes Kotlin null and is not confused with a numeric id.
        val next_id = if (!cursor.isNull(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_NEXT_ID))) {
            cursor.getLong(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_NEXT_ID))
        } else {
            null
        }

        val prev_id = if (!cursor.isNull(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_PREV_ID))) {
            cursor.getLong(cursor.getColumnIndex(DBContract.TrackEntry.COLUMN_PREV_ID))
        } else {
            null
        }

        // The arguments are positional, so they must follow TrackModel's constructor order; book
        // title, author name and reader name fall back to empty strings when their rows are
        // missing.
        return TrackModel(
            id,
            book_id,
            book?.title ?: "",
            author_id,
            author?.name ?: "",
            reader_id,
            reader?.name ?: "",
            name,
            number,
            duration,
            format,
            bitrate,
            next_id,
            prev_id,
            updated_at
        )
    }
}
