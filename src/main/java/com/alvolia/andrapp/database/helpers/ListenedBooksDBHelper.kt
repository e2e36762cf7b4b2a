/*
 * Keeps a local SQLite table of listened book ids, filled from the id list that UserApi returns
 * and edited one id at a time. Each method opens a database handle, runs its statement and closes
 * the handle before returning. When count, checkListened or readAll hit a missing table, they
 * recreate it and start update() on a background thread. setListened and unsetListened call
 * checkListened before writing, and readAll calls count to decide how many rows to page through.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.ops.DBContract
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult

class ListenedBooksDBHelper(private val context: Context): SQLiteOpenHelper(context, DBContract.DB_NAME, null, DBContract.DB_VERSION) {
    companion object {
        /**
         * The only column is an integer primary key, so each book id is stored at most once.
         */
        private var SQL_CREATE_ENTRY = "CREATE TABLE IF NOT EXISTS ${DBContract.ListenedBooks.TABLE_NAME} (" +
            "${DBContract.ListenedBooks.COLUMN_BOOK_ID} INTEGER PRIMARY KEY)"

        private val SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS ${DBContract.ListenedBooks.TABLE_NAME}"
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Each time the database opens, onUpgrade gets the stored schema version and the current
        // one.
        onUpgrade(db, db.version, DBContract.DB_VERSION)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    @Throws(SQLiteConstraintException::class)
    fun count(): Int {
        val db = this.readableDatabase
        var cursor: Cursor? = null
        return try {
            cursor = db.rawQuery("SELECT count(*) FROM ${DBContract.ListenedBooks.TABLE_NAME} LIMIT 1", null)

            // The value is read by the column name "count(*)", which is the name SQLite gives the
            // unaliased expression; a null or empty cursor gives 0.
            if (cursor != null && cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndex("count(*)")) else 0
        } catch (e: SQLiteException) {
            // Table is missing: recreate it, start a background sync and count it as empty
            if (e.message?.contains("no such table") != true) throw e
            db.close()
            val newDB = this.writableDatabase
            newDB.execSQL(SQL_CREATE_ENTRY)
            newDB.close()
            // The sync runs in the background while this call returns 0 at once, so the result
            // never includes the rows the sync adds.
            doAsyncResult {
                update()
            }
            0
        } finally {
            if (db.isOpen) db.close()
            cursor?.close()
        }
    }

    fun clear(): Boolean {
        // A missing table is created instead, so it is empty either way.
        val db = writableDatabase
        try {
            db.execSQL("DELETE FROM ${DBContract.ListenedBooks.TABLE_NAME}")
        } catch (ex: SQLiteException) {
            db.execSQL(SQL_CREATE_ENTRY)
        } finally {
            db.close()
        }
        // Returns true whether the rows were deleted or the table was recreated.
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun update(wlr: Boolean = true) {
        // wlr is only passed on to getListenedBooksId.
        val listened_books: ArrayList<Long>? = UserApi(context).getListenedBooksId(wlr)
        val values: ArrayList<ContentValues> = ArrayList<ContentValues>()
        // A null or empty list leaves the table as it is, so stored ids are not cleared.
        if (listened_books != null && listened_books.size > 0) {
            for (book_id in listened_books) {
                val value = ContentValues()
                value.put(DBContract.ListenedBooks.COLUMN_BOOK_ID, book_id)
                values.add(value)
            }
            val db = this.writableDatabase
            try {
                if (values.size > 0) {
                    // Deletes only rows with positive ids before inserting the new list, so ids of
                    // zero or below stay in the table.
                    db.execSQL("DELETE FROM ${DBContract.ListenedBooks.TABLE_NAME} WHERE ${DBContract.ListenedBooks.COLUMN_BOOK_ID} > 0")
                    for (value in values) {
                        db.insert(DBContract.ListenedBooks.TABLE_NAME, null, value)
                    }
                    db.close()
                }
            } catch (ex: SQLiteException) {
                // Table is missing: recreate it and retry the sync in the background
                db.execSQL(SQL_CREATE_ENTRY)
                db.close()
                // The retry uses the default wlr of true, not the value this call was given.
                doAsync {
                    update()
                }
            } finally {
                db.close()
            }
        }
    }

    @Throws(SQLiteConstraintException::class)
    fun setListened(book_id: Long) {
        // The check uses its own handle, which is closed before the writable handle is opened.
        val isIn = checkListened(book_id)
        val db = this.writableDatabase
        if (!isIn) {
            try {
                val value = ContentValues()
                value.put(DBContract.ListenedBooks.COLUMN_BOOK_ID, book_id)

                // With CONFLICT_REPLACE, an id that was added after the check replaces the
                // existing row instead of failing.
                db.insertWithOnConflict(
                    DBContract.ListenedBooks.TABLE_NAME,
                    null,
                    value,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            } finally {
                db.close()
            }
        }
        db.close()
    }

    @Throws(SQLiteConstraintException::class)
    fun unsetListened(book_id: Long) {
        val isIn = checkListened(book_id)
        val db = this.writableDatabase
        if (isIn) {
            try {
                // book_id is a Long placed straight into the SQL, and the primary key means at
                // most one row is deleted.
                db.execSQL("DELETE FROM ${DBContract.ListenedBooks.TABLE_NAME} WHERE ${DBContract.ListenedBooks.COLUMN_BOOK_ID} = $book_id")
            } finally {
                db.close()
            }
        }
        db.close()
    }

    @Throws(SQLiteConstraintException::class)
    fun checkListened(book_id: Long): Boolean {
        val db = this.readableDatabase
        var cursor: Cursor? = null
        return try {
            // LIMIT 1 makes this a presence test that reads at most one row.
            cursor = db.rawQuery("SELECT * FROM ${DBContract.ListenedBooks.TABLE_NAME} WHERE ${DBContract.ListenedBooks.COLUMN_BOOK_ID} = $book_id LIMIT 1", null)
            (cursor != null && cursor.count > 0)
        } catch (e: SQLiteException) {
            // Table is missing: recreate it, start a background sync and query again
            if (e.message?.contains("no such table") != true) throw e
            db.close()
            val newDB = this.writableDatabase
            newDB.execSQL(SQL_CREATE_ENTRY)
            newDB.close()
            doAsyncResult {
                update()
            }
            cursor?.close()
            // Calls itself again now that the table exists, and the answer depends on how many ids
            // the background sync has inserted by then.
            return checkListened(book_id)
        } finally {
            if (db.isOpen) db.close()
            cursor?.close()
        }
    }

    @Throws(SQLiteConstraintException::class)
    fun readAll(): ArrayList<Long> {
        // The count taken here limits the paging loop, so rows added during the loop are not read.
        val count = count()
        var i = 0
        val db =  this.readableDatabase
        val listened = ArrayList<Long>()
        var cursor: Cursor? = null
        return try {
            while(i < count) {
                // Reads up to two rows per query at the offset i. For example, with 5 rows the
                // offsets are 0, 2 and 4, the last page returns one row, i becomes 5 and the loop
                // stops.
                cursor = db.rawQuery("SELECT * FROM ${DBContract.ListenedBooks.TABLE_NAME} LIMIT 2 OFFSET $i", null)
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        listened.add(cursor.getLong(cursor.getColumnIndex(DBContract.ListenedBooks.COLUMN_BOOK_ID)))
                        cursor.moveToNext()
                        // i counts each row read, so it is also the offset for the next page.
                        i++
                    }
                } else break
                cursor?.close()
            }
            listened
        } catch (e: SQLiteException) {
            // Table is missing: recreate it, start a background sync and read again
            if (e.message?.contains("no such table") != true) throw e
            db.close()
            val newDB = this.writableDatabase
            newDB.execSQL(SQL_CREATE_ENTRY)
            newDB.close()
            doAsyncResult {
                update()
            }
            cursor?.close()
            // Reads again after the table is recreated, which usually gives an empty list unless
            // the sync has already inserted rows.
            readAll()
        } finally {
            if (db.isOpen) db.close()
            cursor?.close()
        }
    }
}
