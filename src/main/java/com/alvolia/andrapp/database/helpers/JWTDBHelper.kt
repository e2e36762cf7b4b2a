/*
 * Keeps a token string and its expiry text in a table of the shared database file, and reads the
 * first stored row back as a JWTModel. update deletes the rows matching jwt != '' before inserting
 * the new one, so normal use leaves a single row. The table has no key, so insert on its own keeps
 * adding rows. read asks for a writable handle so that, if the query fails, it can create the
 * table on that handle and return null.
 */
package com.alvolia.andrapp.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.alvolia.andrapp.database.models.JWTModel
import com.alvolia.andrapp.database.ops.DBContract

class JWTDBHelper(context: Context) : SQLiteOpenHelper(context, DBContract.DB_NAME, null, DBContract.DB_VERSION) {

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        onUpgrade(db, db.version, DBContract.DB_VERSION)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insert(jwt: JWTModel): Boolean {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(DBContract.JWTEntry.COLUMN_JWT, jwt.jwt)
        values.put(DBContract.JWTEntry.COLUMN_EXP_DATE, jwt.exp_date)
        db.insert(DBContract.JWTEntry.TABLE_NAME, null, values)
        db.close()
        return true
    }

    fun update(jwt: JWTModel): Boolean {
        val db = this.writableDatabase
        // NULL tokens fail the != comparison, so those rows survive this delete.
        db.execSQL("DELETE FROM " + DBContract.JWTEntry.TABLE_NAME + " WHERE " + DBContract.JWTEntry.COLUMN_JWT + " != ''")
        // insert asks for writableDatabase itself and closes the handle it gets before the close()
        // below runs.
        insert(jwt)
        db.close()
        return true
    }

    fun delete(): Boolean {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM " + DBContract.JWTEntry.TABLE_NAME + " WHERE " + DBContract.JWTEntry.COLUMN_JWT + " != ''")
        db.close()
        return true
    }

    fun read(): JWTModel? {
        val db = this.writableDatabase

        var cursor: Cursor? = null
        var result: JWTModel? = null

        try {
            cursor = db.rawQuery(
                    "SELECT * FROM " + DBContract.JWTEntry.TABLE_NAME, null)
        }catch (e: SQLiteException) {
            // Any SQLiteException lands here, not only a missing table; cursor stays null, so read
            // returns null after the create.
            db.execSQL(SQL_CREATE_ENTRY)
        }

        // With several rows, only the first one returned by the unordered SELECT is used.
        if (cursor != null && cursor.moveToFirst()) {
            val jwt = cursor.getString(cursor.getColumnIndex(DBContract.JWTEntry.COLUMN_JWT))
            val exp_date = cursor.getString(cursor.getColumnIndex(DBContract.JWTEntry.COLUMN_EXP_DATE))

            result = JWTModel(jwt, exp_date)
        }

        db.close()

        return result
    }

    companion object {
        private var SQL_CREATE_ENTRY = ("CREATE TABLE IF NOT EXISTS " + DBContract.JWTEntry.TABLE_NAME + " ("
                + DBContract.JWTEntry.COLUMN_JWT + " TEXT,"
                + DBContract.JWTEntry.COLUMN_EXP_DATE + " TEXT)")

        private var SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS " + DBContract.JWTEntry.TABLE_NAME
    }
}
