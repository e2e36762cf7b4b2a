/*
 * Stores book records in a local SQLite table and maps rows to BookModel and back. The insert,
 * update, delete and query methods each take the helper's database, run one statement or a series
 * of paged queries, and close the database in a finally block, so no connection stays open between
 * calls. Query methods recover from a missing table by running the CREATE statement: count then
 * returns 0, and read, searchByTitle, readAll and readToDownload retry themselves, but only when
 * the error message contains "no such table". Row mapping keeps defaults for absent columns, and
 * fills author and reader names from the authors and readers helpers when the name columns are
 * missing.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.alvolia.andrapp.database.models.AuthorModel
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.database.models.ReaderModel
import com.alvolia.andrapp.database.ops.DBContract
import com.alvolia.andrapp.database.ops.DBContract.BookEntry

import java.util.ArrayList

/**
 * SQLiteOpenHelper calls onCreate only when the database file is first made, so this table can be
 * absent on open; that is why clear and the query methods create it when a statement fails.
 */
class BooksBDHelper (context: Context) : SQLiteOpenHelper(context, DBContract.DB_NAME, null, DBContract.DB_VERSION) {

    /**
     * Used only by buildModel, to look up a name by author id when the row's author name column
     * cannot be read.
     */
    private val authorsDBHelper = AuthorsDBHelper(context)
    /**
     * Used only by buildModel, to look up a name by reader id when the row's reader name column
     * cannot be read.
     */
    private val readersDBHelper = ReadersDBHelper(context)

    companion object {
        // IF NOT EXISTS lets onCreate, clear and the recovery branches all run this statement,
        // even when the table is already there. The id is the INTEGER PRIMARY KEY, so a second
        // insert with the same id fails. Only the subscribers column has a default: 1 for rows
        // that don't set it.
        private var SQL_CREATE_ENTRY = "" +
                "CREATE TABLE IF NOT EXISTS ${BookEntry.TABLE_NAME} (" +
                "${BookEntry.COLUMN_ID} INTEGER PRIMARY KEY," +
                "${BookEntry.COLUMN_AUTHOR_ID} INTEGER," +
                "${BookEntry.COLUMN_AUTHOR_NAME} TEXT," +
                "${BookEntry.COLUMN_READER_ID} INTEGER," +
                "${BookEntry.COLUMN_READER_NAME} TEXT," +
                "${BookEntry.COLUMN_TITLE} TEXT," +
                "${BookEntry.COLUMN_SLUG} TEXT," +
                "${BookEntry.COLUMN_BIO} TEXT," +
                "${BookEntry.COLUMN_COVER} TEXT," +
                "${BookEntry.COLUMN_DURATION} INTEGER," +
                "${BookEntry.COLUMN_RATING} REAL," +
                "${BookEntry.COLUMN_18PLUS} INTEGER," +
                "${BookEntry.COLUMN_SERIES_NAME} TEXT," +
                "${BookEntry.COLUMN_SERIES_NUM} REAL," +
                "${BookEntry.COLUMN_SERIES_ID} INTEGER," +
                "${BookEntry.COLUMN_GENRES_IDS} TEXT," +
                "${BookEntry.COLUMN_UPDATED_AT} TEXT," +
                "${BookEntry.COLUMN_TRACKS_COUNT} INTEGER," +
                "${BookEntry.COLUMN_COMMENTS_COUNT} INTEGER," +
                "${BookEntry.COLUMN_DOWNLOAD_ENABLE} INTEGER," +
                "${BookEntry.COLUMN_FOR_SUBSCRIBERS} INTEGER DEFAULT 1)"

        private var SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS ${BookEntry.TABLE_NAME}"
    }

    /**
     * Runs only when the database file is created, through SQLiteOpenHelper.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Every open passes the stored version and DB_VERSION to onUpgrade, even when the two are
        // equal, so anything added to onUpgrade must do nothing in that case.
        onUpgrade(db, db.version, DBContract.DB_VERSION)
    }

    /**
     * An empty override replaces SQLiteOpenHelper's default, which throws when the stored version
     * is higher than DB_VERSION, so such a database opens with its schema as it is.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Removes every row but keeps the table. Any SQLiteException from the DELETE leads to the
     * CREATE statement, and true is returned in both cases.
     */
    fun clear(): Boolean {
        val db = this.writableDatabase
        try {
            db.execSQL("DELETE FROM ${BookEntry.TABLE_NAME}")
        } catch (ex: SQLiteException) {
            // table is missing: create it instead
            db.execSQL(SQL_CREATE_ENTRY)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * The author and reader names are written into the book row, so buildModel reads them from
     * here and consults the other helpers only when these columns are absent.
     */
    fun insert(book: BookModel): Boolean {
        // The download flag is not written here. It stays NULL until set, and changes only through
        // setDownload and unsetDownload.
        val values = ContentValues()
        values.put(BookEntry.COLUMN_ID, book.id)
        values.put(BookEntry.COLUMN_AUTHOR_ID, book.author_id)
        values.put(BookEntry.COLUMN_AUTHOR_NAME, book.author_name)
        values.put(BookEntry.COLUMN_READER_NAME, book.reader_name)
        values.put(BookEntry.COLUMN_READER_ID, book.reader_id)
        values.put(BookEntry.COLUMN_TITLE, book.title)
        values.put(BookEntry.COLUMN_BIO, book.bio)
        values.put(BookEntry.COLUMN_COVER, book.cover)
        values.put(BookEntry.COLUMN_SLUG, book.slug)
        values.put(BookEntry.COLUMN_DURATION, book.duration)
        values.put(BookEntry.COLUMN_RATING, book.rating)
        values.put(BookEntry.COLUMN_18PLUS, book.plus_18)
        values.put(BookEntry.COLUMN_UPDATED_AT, book.updated_at)
        values.put(BookEntry.COLUMN_TRACKS_COUNT, book.tracks_count)
        values.put(BookEntry.COLUMN_SERIES_NAME, book.series_name)
        values.put(BookEntry.COLUMN_SERIES_NUM, book.series_num)
        values.put(BookEntry.COLUMN_SERIES_ID, book.series_id)
        values.put(BookEntry.COLUMN_GENRES_IDS, book.genres_ids)
        values.put(BookEntry.COLUMN_FOR_SUBSCRIBERS, book.for_subscribers)
        values.put(BookEntry.COLUMN_COMMENTS_COUNT, book.comments_count)

        val db = this.writableDatabase
        var rowId = -1L
        try {
            // SQLiteDatabase.insert reports a failed insert, such as an existing id, as -1 instead
            // of throwing, and false is returned then.
            rowId = db.insert(BookEntry.TABLE_NAME, null, values)
        } finally {
            db.close()
        }
        return rowId != -1L
    }

    /**
     * Rewrites every model column except id and the download flag, for the row whose id equals the
     * id argument; book.id is not written, so the row keeps its key. Returns true whether or not a
     * row matched, because the count from db.update is not checked.
     */
    fun update(id: Long, book: BookModel): Boolean {
        val values = ContentValues()
        val selection = "${BookEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())

        values.put(BookEntry.COLUMN_AUTHOR_ID, book.author_id)
        values.put(BookEntry.COLUMN_READER_ID, book.reader_id)
        values.put(BookEntry.COLUMN_AUTHOR_NAME, book.author_name)
        values.put(BookEntry.COLUMN_READER_NAME, book.reader_name)
        values.put(BookEntry.COLUMN_TITLE, book.title)
        values.put(BookEntry.COLUMN_BIO, book.bio)
        values.put(BookEntry.COLUMN_COVER, book.cover)
        values.put(BookEntry.COLUMN_DURATION, book.duration)
        values.put(BookEntry.COLUMN_SLUG, book.slug)
        values.put(BookEntry.COLUMN_RATING, book.rating)
        values.put(BookEntry.COLUMN_18PLUS, book.plus_18)
        values.put(BookEntry.COLUMN_UPDATED_AT, book.updated_at)
        values.put(BookEntry.COLUMN_TRACKS_COUNT, book.tracks_count)
        values.put(BookEntry.COLUMN_SERIES_NAME, book.series_name)
        values.put(BookEntry.COLUMN_SERIES_NUM, book.series_num)
        values.put(BookEntry.COLUMN_SERIES_ID, book.series_id)
        values.put(BookEntry.COLUMN_FOR_SUBSCRIBERS, book.for_subscribers)
        values.put(BookEntry.COLUMN_GENRES_IDS, book.genres_ids)
        values.put(BookEntry.COLUMN_COMMENTS_COUNT, book.comments_count)

        val db = this.writableDatabase
        try {
            db.update(BookEntry.TABLE_NAME, values, selection, selectionArgs)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * Sets the flag to 1, the value that count(true) and readToDownload select on. Returns true
     * whether or not a row with this id exists.
     */
    fun setDownload(id: Long): Boolean {
        val values = ContentValues()
        val selection = "${BookEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())

        values.put(BookEntry.COLUMN_DOWNLOAD_ENABLE, 1)

        val db = this.writableDatabase
        try {
            db.update(BookEntry.TABLE_NAME, values, selection, selectionArgs)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * Sets the flag to 0, which removes the book from count(true) and readToDownload but keeps it
     * in readAll.
     */
    fun unsetDownload(id: Long): Boolean {
        val values = ContentValues()
        val selection = "${BookEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())

        values.put(BookEntry.COLUMN_DOWNLOAD_ENABLE, 0)

        val db = this.writableDatabase
        try {
            db.update(BookEntry.TABLE_NAME, values, selection, selectionArgs)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * Removes at most one row, because id is the primary key, and returns true even when nothing
     * matched.
     */
    fun delete(id: Long): Boolean {
        val selection = "${BookEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())

        val db = this.writableDatabase
        try {
            db.delete(BookEntry.TABLE_NAME, selection, selectionArgs)
        } finally {
            db.close()
        }
        return true
    }

    /**
     * Counts all rows, or with for_download only rows whose flag equals 1, so rows with a NULL or
     * 0 flag are left out. Any SQLiteException creates the table and gives 0. readAll and
     * readToDownload use this number as their loop bound.
     */
    fun count(for_download: Boolean = false): Int {
        val db = this.readableDatabase
        var count = 0
        var cursor: Cursor? = null
        var query = "SELECT count(*) FROM ${BookEntry.TABLE_NAME} LIMIT 1"
        if (for_download) {
            query = "SELECT count(*) FROM ${BookEntry.TABLE_NAME} WHERE ${BookEntry.COLUMN_DOWNLOAD_ENABLE} = 1 LIMIT 1"
        }
        try {
            cursor = db.rawQuery(query, null)
            if (cursor != null && cursor.moveToFirst()) {
                // An aggregate's result column takes its expression text as its name, so the index
                // is looked up by the string count(*).
                count = cursor.getInt(cursor.getColumnIndex("count(*)"))
            }
        } catch (ex: SQLiteException) {
            // The readable handle is closed before the writable one is taken, and the finally
            // block closes db only if it is still open.
            db.close()
            val writableDB = this.writableDatabase
            writableDB.execSQL(SQL_CREATE_ENTRY)
            writableDB.close()
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
        return count
    }

    /**
     * Returns the row with this id, or null when none matches. The id is a Long, so putting it
     * straight into the SQL text gives a plain number.
     */
    fun read(id: Long): BookModel? {
        val db = this.readableDatabase
        var book: BookModel? = null
        var cursor: Cursor? = null
        val query = "SELECT * FROM ${BookEntry.TABLE_NAME} WHERE ${BookEntry.COLUMN_ID} = $id LIMIT 1"
        try {
            cursor = db.rawQuery(query, null)
            if (cursor != null && cursor.moveToFirst()) {
                book = buildModel(cursor)
            }
        } catch (ex: SQLiteException) {
            // table is missing: create it and retry
            if (ex.message?.contains("no such table") != true) throw ex
            db.close()
            val writableDB = this.writableDatabase
            writableDB.execSQL(SQL_CREATE_ENTRY)
            writableDB.close()
            cursor?.close()
            // The finally block below still runs before this return. The table was just created,
            // so it is empty, and the retry returns null.
            return read(id)
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
        return book
    }

    /**
     * Wraps the query in % for LIKE, so a title matches if it contains the query anywhere, and a %
     * or _ typed by the user works as a wildcard. LIMIT 2 caps the result: three titles that
     * contain "sea" still give two books. An empty query matches every non-null title.
     */
    fun searchByTitle(query: String): ArrayList<BookModel> {
        val db = this.readableDatabase
        var books = ArrayList<BookModel>()
        var cursor: Cursor? = null
        val querySql = "SELECT * FROM ${BookEntry.TABLE_NAME} WHERE ${BookEntry.COLUMN_TITLE} LIKE ? LIMIT 2"
        try {
            cursor = db.rawQuery(querySql, arrayOf("%$query%"))
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val book = buildModel(cursor)
                    books.add(book)
                    cursor.moveToNext()
                }
            }
        } catch (ex: SQLException) {
            if (ex.message?.contains("no such table") != true) throw ex
            db.close()
            val writableDB = this.writableDatabase
            writableDB.execSQL(SQL_CREATE_ENTRY)
            writableDB.close()
            cursor?.close()
            return searchByTitle(query)
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }
        return books
    }

    /**
     * Gathers every row flagged for download, in pages of two, with count(true) as the total.
     */
    fun readToDownload(): ArrayList<BookModel> {

        var books = ArrayList<BookModel>()
        var i = 0
        // count opens and closes the helper's database itself, so it is called before this method
        // takes its own handle.
        val limit = count(true)
        val db = this.readableDatabase
        var cursor: Cursor? = null

        try {
            // read the rows page by page
            while (i < limit) {
                // i is both the number of rows read and the next OFFSET. With a count of 5, pages
                // start at 0, 2 and 4; the last page has one row, and i reaches 5, which ends the
                // loop.
                val query = "SELECT * FROM ${BookEntry.TABLE_NAME} WHERE ${BookEntry.COLUMN_DOWNLOAD_ENABLE} = 1 LIMIT 2 OFFSET $i"
                try {
                    cursor = db.rawQuery(query, null)
                    // An empty page ends the loop early, for example when rows were unflagged
                    // after counting, and the list then holds fewer books than the count.
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast) {
                            val book = buildModel(cursor)
                            books.add(book)
                            cursor.moveToNext()
                            i += 1
                        }
                    } else break
                    // Each page's cursor is closed before the next query replaces it; the finally
                    // block closes the last one, including after a break.
                    cursor?.close()
                } catch (ex: SQLException) {
                    if (ex.message?.contains("no such table") != true) throw ex
                    db.close()
                    val writableDB = this.writableDatabase
                    writableDB.execSQL(SQL_CREATE_ENTRY)
                    writableDB.close()
                    cursor?.close()
                    // Once the table exists, count(true) returns 0, so the restarted call returns
                    // an empty list.
                    return readToDownload()
                }
            }
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }

        return books
    }

    /**
     * Uses the same paging as readToDownload, without the flag filter, and is bounded by count().
     */
    fun readAll(): ArrayList<BookModel> {

        var books = ArrayList<BookModel>()
        var cursor: Cursor? = null
        var i = 0
        val limit = count()
        val db = this.readableDatabase

        try {
            // read the rows page by page
            while (i < limit) {
                // There is no ORDER BY, so the pages rely on SQLite returning rows in the same
                // order for each query; otherwise a row could be skipped or read twice.
                val query = "SELECT * FROM ${BookEntry.TABLE_NAME} LIMIT 2 OFFSET $i"
                try {
                    cursor = db.rawQuery(query, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        while (!cursor.isAfterLast) {
                            val book = buildModel(cursor)
                            books.add(book)
                            cursor.moveToNext()
                            i += 1
                        }
                    } else break
                    cursor?.close()
                } catch (ex: SQLiteException) {
                    if (ex.message?.contains("no such table") != true) throw ex
                    db.close()
                    val writableDB = this.writableDatabase
                    writableDB.execSQL(SQL_CREATE_ENTRY)
                    writableDB.close()
                    cursor?.close()
                    return readAll()
                }
            }
        } finally {
            if (db.isOpen) {
                db.close()
            }
            cursor?.close()
        }

        return books
    }

    /**
     * Builds one BookModel from the cursor's current row without moving the cursor. The columns
     * read before the defaults below must be present. A missing column makes a guarded read throw,
     * and that value keeps its default.
     */
    private fun buildModel(cursor: Cursor): BookModel {
        val id = cursor.getLong(cursor.getColumnIndex(BookEntry.COLUMN_ID))
        val author_id: Long = cursor.getLong(cursor.getColumnIndex(BookEntry.COLUMN_AUTHOR_ID))
        val reader_id: Long = cursor.getLong(cursor.getColumnIndex(BookEntry.COLUMN_READER_ID))
        val title: String = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_TITLE))
        val bio: String = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_BIO))
        val cover: String = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_COVER))
        val duration: Long = cursor.getLong(cursor.getColumnIndex(BookEntry.COLUMN_DURATION))
        val rating: Double = cursor.getDouble(cursor.getColumnIndex(BookEntry.COLUMN_RATING))
        val is_18plus: Int = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_18PLUS))
        val tracks_count: Long = cursor.getLong(cursor.getColumnIndex(BookEntry.COLUMN_TRACKS_COUNT))
        val download_enable: Int = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_DOWNLOAD_ENABLE))
        val comments_count: Long = cursor.getLong(cursor.getColumnIndex(BookEntry.COLUMN_COMMENTS_COUNT))
        var series_name: String = ""
        var series_num: Double = 0.0
        var series_id: Long = 0
        var genres_ids: String? = null
        try {
            // Stays null when the column can't be read, and is turned into an empty string before
            // the model is built.
            genres_ids = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_GENRES_IDS))
        } catch (ex: IllegalStateException) {}
        // Defaults to 0 when the column is missing, whereas the table gives 1 to rows that don't
        // set the value.
        var for_subscribers: Int = 0
        try {
            for_subscribers = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_FOR_SUBSCRIBERS))
        } catch (ex: IllegalStateException) {}
        var author_name: String = ""
        var reader_name: String = ""
        var slug: String? = null
        // series_num and series_id are read only after series_name succeeds, so a missing series
        // name column leaves all three at their defaults: empty, 0.0 and 0.
        try {
            series_name = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_SERIES_NAME))
            try {
                series_num = cursor.getDouble(cursor.getColumnIndex(BookEntry.COLUMN_SERIES_NUM))
                series_id = cursor.getLong(cursor.getColumnIndex(BookEntry.COLUMN_SERIES_ID))
            } catch (ex: IllegalStateException) {}
        } catch (ex: IllegalStateException) {}
        try {
            slug = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_SLUG))
        } catch (ex: IllegalStateException) {}
        // older tables have no name columns: fall back to the authors/readers tables
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, and a
            // failed cell read throws IllegalStateException. Both lead to the authors helper, and
            // the name is empty when no author with this id is found.
            author_name = cursor.getString(cursor.getColumnIndexOrThrow(BookEntry.COLUMN_AUTHOR_NAME))
        } catch (ex: IllegalStateException) {
            val author: AuthorModel? = authorsDBHelper.read(author_id)
            author_name = author?.name ?: ""
        } catch (ex: IllegalArgumentException) {
            val author: AuthorModel? = authorsDBHelper.read(author_id)
            author_name = author?.name ?: ""
        }
        try {
            // Handled like the author name, with the reader id looked up in the readers helper.
            reader_name = cursor.getString(cursor.getColumnIndexOrThrow(BookEntry.COLUMN_READER_NAME))
        } catch (ex: IllegalStateException) {
            val reader: ReaderModel? = readersDBHelper.read(reader_id)
            reader_name = reader?.name ?: ""
        } catch (ex: IllegalArgumentException) {
            val reader: ReaderModel? = readersDBHelper.read(reader_id)
            reader_name = reader?.name ?: ""
        }

        // The model always receives an empty updated_at from this table; the stored column is not
        // read.
        val updated_at = ""

        // Ensures the model gets a non-null string even when the genres column is missing or NULL.
        genres_ids = if (genres_ids==null) "" else genres_ids

        // Arguments are positional and in a different order from the table's columns, so any
        // reordering of the BookModel constructor has to be matched here.
        return BookModel(id, author_id, author_name, reader_id, reader_name, title, slug, bio, cover, duration, rating, is_18plus, updated_at, tracks_count, download_enable, for_subscribers, series_name, series_num, series_id, genres_ids, comments_count)
    }

}
