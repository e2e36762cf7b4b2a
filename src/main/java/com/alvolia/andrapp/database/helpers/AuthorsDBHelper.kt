/*
 * Keeps author records in a local SQLite table and converts between those rows and AuthorModel
 * objects. Each data method gets its own database handle from the helper and closes it before
 * returning. count, read and readAll handle an SQLiteException whose message contains "no such
 * table" by creating the table with SQL_CREATE_ENTRY and then returning zero or running the read
 * again. Other SQLite errors are rethrown after cleanup. readAll takes its row total from count
 * and then reads the table two rows at a time. Both read and readAll turn each row into a model
 * with buildModel.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.alvolia.andrapp.database.models.AuthorModel
import com.alvolia.andrapp.database.ops.DBContract

/**
 * The database name and version come from DBContract. The null argument leaves cursor creation to
 * the default factory.
 */
class AuthorsDBHelper(context: Context) : SQLiteOpenHelper(context, DBContract.DB_NAME, null, DBContract.DB_VERSION) {

    /**
     * SQLiteOpenHelper calls this on every open. It passes the stored schema version and
     * DBContract.DB_VERSION on to onUpgrade.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        onUpgrade(db, db.getVersion(), DBContract.DB_VERSION)
    }


    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Overriding this replaces the base class behaviour, which throws when the stored version is
     * higher than DB_VERSION. Here the open goes ahead and the schema is left unchanged.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }



    @Throws(SQLiteConstraintException::class)
    fun count() : Int{
        val db = this.readableDatabase
        val query = "SELECT count(*) FROM " + DBContract.AuthorEntry.TABLE_NAME + " LIMIT 1"
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(query, null)
            // The aggregate always yields one row, so moveToFirst fails only when there is no
            // cursor. The column is read by its expression text, count(*), because the query gives
            // it no alias.
            when (cursor != null && cursor.moveToFirst()) {
                true -> return cursor!!.getInt(cursor.getColumnIndex("count(*)"))
                else -> return 0
            }
        }catch (ex: SQLiteException){
            // table missing: create it, it holds no rows yet
            if (ex.message?.contains("no such table") != true) throw ex
            // The read handle is closed before a writable one is requested, and the writable
            // handle is closed after the table is created. Nothing is left open when 0 is
            // returned.
            db.close()
            val writableDatabase = this.writableDatabase
            writableDatabase.execSQL(SQL_CREATE_ENTRY)
            writableDatabase.close()
            return 0
        } finally {
            // This runs after the return value has been read from the cursor. The isOpen check
            // covers the case where the catch branch has already closed db.
            when (db.isOpen){
                true -> db.close()
                else -> {}
            }
            when (cursor != null){
                true -> cursor!!.close()
                else -> {}
            }
        }
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(author: AuthorModel) : Boolean{
        // The verified column is never written here, so a new row takes its DEFAULT 0 and
        // buildModel reads it back as unverified.
        val contentValues = ContentValues()
        contentValues.put(DBContract.AuthorEntry.COLUMN_ID, author.id)
        contentValues.put(DBContract.AuthorEntry.COLUMN_NAME, author.name)
        contentValues.put(DBContract.AuthorEntry.COLUMN_BIO, author.bio)
        contentValues.put(DBContract.AuthorEntry.COLUMN_PHOTO, author.photo)
        contentValues.put(DBContract.AuthorEntry.COLUMN_RATING, author.rating)
        contentValues.put(DBContract.AuthorEntry.COLUMN_BOOKS_COUNT, author.books_count)
        contentValues.put(DBContract.AuthorEntry.COLUMN_UPDATED_AT, author.updated_at)
        val writeDB = this.writableDatabase
        var rowId = -1L
        try {
            // SQLiteDatabase.insert returns -1 instead of throwing, for example on a duplicate id.
            // This method then returns false, and the existing row is kept.
            rowId = writeDB.insert(DBContract.AuthorEntry.TABLE_NAME, null, contentValues)
        } finally {
            writeDB.close()
        }
        return rowId != -1L
    }

    @Throws(SQLiteConstraintException::class)
    fun update(id: Long, author: AuthorModel) : Boolean{
        // The row is chosen by the id argument, not by author.id. The id column and the verified
        // column keep their stored values.
        val whereClause = DBContract.AuthorEntry.COLUMN_ID + " = ?"
        val whereArgs = arrayOf(id.toString())

        val contentValues = ContentValues()
        contentValues.put(DBContract.AuthorEntry.COLUMN_NAME, author.name)
        contentValues.put(DBContract.AuthorEntry.COLUMN_BIO, author.bio)
        contentValues.put(DBContract.AuthorEntry.COLUMN_PHOTO, author.photo)
        contentValues.put(DBContract.AuthorEntry.COLUMN_RATING, author.rating)
        contentValues.put(DBContract.AuthorEntry.COLUMN_BOOKS_COUNT, author.books_count)
        contentValues.put(DBContract.AuthorEntry.COLUMN_UPDATED_AT, author.updated_at)
        val writeDB = this.writableDatabase
        try {
            writeDB.update(DBContract.AuthorEntry.TABLE_NAME, contentValues, whereClause, whereArgs)
        } finally {
            writeDB.close()
        }
        // The affected-row count from update is not checked, so this returns true even when no row
        // has this id. Exceptions thrown by update still reach the caller after the close.
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(id: Long) : Boolean{
        val where = DBContract.AuthorEntry.COLUMN_ID + " = ?"
        val whereArgs = arrayOf(id.toString())
        val writableDatabase = this.writableDatabase
        try {
            writableDatabase.delete(DBContract.AuthorEntry.TABLE_NAME, where, whereArgs)
        } finally {
            writableDatabase.close()
        }
        // As in update, this returns true whether zero rows or one row was removed.
        return true
    }

    fun read(id: Long): AuthorModel?{
        var resAuthor: AuthorModel? = null
        val readDB = this.readableDatabase
        // id is a Long, so the inlined text holds only digits and an optional minus sign. LIMIT 1
        // keeps the result to at most one row.
        val selectQuery = "SELECT * FROM " + DBContract.AuthorEntry.TABLE_NAME + " WHERE id = ${id} LIMIT 1"
        var cursor: Cursor? = null
        try {
            cursor = readDB.rawQuery(selectQuery, null)
            // When no row matches, the cursor is empty and resAuthor stays null.
            when (cursor != null && cursor.moveToFirst()) {
                true -> resAuthor = buildModel(cursor!!)
                else -> {}
            }
        }catch (ex: SQLiteException){
            // table missing: create it and retry
            if (ex.message?.contains("no such table") != true) throw ex
            readDB.close()
            val writableDatabase = this.writableDatabase
            writableDatabase.execSQL(SQL_CREATE_ENTRY)
            writableDatabase.close()
            cursor?.close()
            // After the table has been created, the retry finds it empty and returns null.
            return read(id)
        } finally {
            when (readDB.isOpen){
                true -> readDB.close()
                else -> {}
            }
            when (cursor != null){
                true -> cursor!!.close()
                else -> {}
            }
        }
        return resAuthor
    }

    fun readAll() : ArrayList<AuthorModel>{
        val authors = ArrayList<AuthorModel>()
        // count() opens and closes its own handle, and creates the table if it is missing, before
        // readDB is opened.
        val count = count()
        val readDB = this.readableDatabase
        // The offset is appended for each page. For example, with count 5 the queries use OFFSET
        // 0, 2 and 4, read 2, 2 and 1 rows, and leave offset at 5, which ends the loop.
        val selectQuery = "SELECT * FROM " + DBContract.AuthorEntry.TABLE_NAME + " LIMIT 2 OFFSET "
        var cursor: Cursor? = null
        var offset = 0
        try {
            while(offset < count) {
                try {
                    val curQuery = selectQuery+offset
                    cursor = readDB.rawQuery(curQuery, null)
                    // An empty page ends the loop early, for example when rows were deleted after
                    // count ran. Rows added beyond that total are not read.
                    when (cursor != null && cursor.moveToFirst()) {
                        true -> {
                            while (!cursor!!.isAfterLast) {
                                authors.add(buildModel(cursor))
                                cursor.moveToNext()
                                // offset grows by one per row, not per page, so it always equals
                                // authors.size and the next page starts right after the last row
                                // read.
                                offset++
                            }
                        }
                        else -> break
                    }
                }catch (ex: SQLiteException){
                    // table missing: create it and retry
                    if (ex.message?.contains("no such table") != true) throw ex
                    readDB.close()
                    val writableDatabase = this.writableDatabase
                    writableDatabase.execSQL(SQL_CREATE_ENTRY)
                    writableDatabase.close()
                    cursor?.close()
                    return readAll()
                } finally {
                    // Each page's cursor is closed before the next query replaces it. The outer
                    // finally closes the last cursor again.
                    cursor?.close()
                }
            }
        } finally {
            when (readDB.isOpen){
                true -> readDB.close()
                else -> {}
            }
            when (cursor != null){
                true -> cursor!!.close()
                else -> {}
            }
        }
        return authors
    }

    /**
     * Expects the cursor to sit on a row. Columns are looked up by name, so the column order of
     * SELECT * does not matter.
     */
    private fun buildModel(cursor: Cursor) : AuthorModel{
        var verified: Boolean
        try {
            // getColumnIndex returns -1 when the cursor has no verified column. Reading that index
            // throws IllegalStateException, and the catch then treats the row as unverified.
            val verInt = cursor.getInt(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_VERIFIED))
            // Only the value 1 counts as verified. Any other number gives false.
            verified = verInt == 1
        }catch(e: IllegalStateException){
            verified = false
        }
        val id = cursor.getLong(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_ID))
        val name = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_NAME))
        val bio = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_BIO))
        val photo = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_PHOTO))
        val rating = cursor.getDouble(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_RATING))
        val books_count = cursor.getLong(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_BOOKS_COUNT))
        val updated_at = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_UPDATED_AT))
        return AuthorModel(id, name, bio, photo, rating, books_count, updated_at, verified)
    }

    companion object {
        /**
         * IF NOT EXISTS lets onCreate and the recovery branches in count, read and readAll run
         * this statement without failing when the table already exists. Because id is INTEGER
         * PRIMARY KEY, no two rows can share an id.
         */
        private var SQL_CREATE_ENTRY = "" +
                "CREATE TABLE IF NOT EXISTS " + DBContract.AuthorEntry.TABLE_NAME + " ("+
                DBContract.AuthorEntry.COLUMN_ID + " INTEGER PRIMARY KEY,"+
                DBContract.AuthorEntry.COLUMN_NAME + " TEXT,"+
                DBContract.AuthorEntry.COLUMN_BIO + " TEXT,"+
                DBContract.AuthorEntry.COLUMN_PHOTO + " TEXT,"+
                DBContract.AuthorEntry.COLUMN_RATING + " REAL,"+
                DBContract.AuthorEntry.COLUMN_BOOKS_COUNT + " INTEGER,"+
                DBContract.AuthorEntry.COLUMN_UPDATED_AT + " TEXT,"+
                DBContract.AuthorEntry.COLUMN_VERIFIED + " INTEGER DEFAULT 0)"


        private val SQL_DELETE_ENTRY = ""+
                "DROP TABLE IF EXISTS "+ DBContract.AuthorEntry.TABLE_NAME
    }
}
