/*
 * Brings the SQLite schema to a requested version. A fresh database, marked by old version 0, gets
 * every table built by the per-table helpers. An existing database instead replays the ALTER
 * statements for each version step, in ascending order. For upgrades only, the version reached is
 * then saved under "DBV" in the "AppCache" shared preferences. run is the single public entry
 * point, and create and update share nothing but the database handle and the constant UPDATES map.
 */
package com.alvolia.andrapp.database.ops

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.alvolia.andrapp.database.helpers.AuthorsDBHelper
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.GenresDBHelper
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.database.helpers.ReadersDBHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.database.helpers.UserOptionsDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper

object DBUpdates {

    // Schema migration statements keyed by the database version they upgrade to
    private val UPDATES: Map<Int, Array<String>> = mapOf(
        2 to arrayOf(
            "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                "${DBContract.BookEntry.COLUMN_18PLUS} INTEGER"
        ),
        3 to arrayOf(
            "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                "${DBContract.BookEntry.COLUMN_SLUG} TEXT DEFAULT 'none'"
        ),
        4 to arrayOf(
            "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                "${DBContract.BookEntry.COLUMN_SERIES_NAME} TEXT DEFAULT ''",
            "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                    "${DBContract.BookEntry.COLUMN_SERIES_NUM} INTEGER DEFAULT 0"
        ),
        5 to arrayOf(
                "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                        "${DBContract.BookEntry.COLUMN_SERIES_ID} INTEGER DEFAULT 0",
                "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                        "${DBContract.BookEntry.COLUMN_GENRES_IDS} TEXT DEFAULT ''",
                "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                        "${DBContract.BookEntry.COLUMN_COMMENTS_COUNT} INTEGER default 0"
        ),
        6 to arrayOf(
                "ALTER TABLE ${DBContract.AuthorEntry.TABLE_NAME} ADD COLUMN " +
                        "${DBContract.AuthorEntry.COLUMN_VERIFIED} INTEGER DEFAULT 0",
                "ALTER TABLE ${DBContract.ReaderEntry.TABLE_NAME} ADD COLUMN " +
                        "${DBContract.ReaderEntry.COLUMN_VERIFIED} INTEGER DEFAULT 0"
        ),
        7 to arrayOf(
                "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                        "${DBContract.BookEntry.COLUMN_FOR_SUBSCRIBERS} INTEGER DEFAULT 1",
        ),
        8 to arrayOf(
                "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                        "${DBContract.BookEntry.COLUMN_AUTHOR_NAME} TEXT DEFAULT ''",
                "ALTER TABLE ${DBContract.BookEntry.TABLE_NAME} ADD COLUMN " +
                        "${DBContract.BookEntry.COLUMN_READER_NAME} TEXT DEFAULT ''"
        )
    )

    /**
     * An oldVersion of 0 means no schema exists yet; any other value is treated as an upgrade from
     * that version to newVersion.
     */
    fun run(context: Context, db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion == 0) {
            // A fresh database gets only the columns the helpers' onCreate methods define, because
            // the UPDATES statements never run for it.
            create(context, db)
        } else {
            update(db, oldVersion, newVersion)
        }
        // For example, oldVersion 0 stores nothing, while oldVersion 3 with newVersion 8 stores 8.
        // apply writes the preference asynchronously.
        if (oldVersion > 0) {
            context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
                .edit().putInt("DBV", newVersion).apply()
        }
    }

    /**
     * Each helper is constructed only to call onCreate on the passed database, in the listed
     * order; if one throws, the later ones do not run.
     */
    private fun create(context: Context, db: SQLiteDatabase) {
        AuthorsDBHelper(context).onCreate(db)
        BooksBDHelper(context).onCreate(db)
        GenresDBHelper(context).onCreate(db)
        JWTDBHelper(context).onCreate(db)
        ListenedBooksDBHelper(context).onCreate(db)
        ReadersDBHelper(context).onCreate(db)
        TracksDBHelper(context).onCreate(db)
        UserDBHelper(context).onCreate(db)
        UserOptionsDBHelper(context).onCreate(db)
        UserSavedPositionDBHelper(context).onCreate(db)
    }

    private fun update(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each step i upgrades to i + 1. For example, oldVersion 3 and newVersion 6 run the
        // entries for 4, 5 and 6 in that order, and newVersion at or below oldVersion runs
        // nothing.
        for (i in oldVersion until newVersion) {
            val version = i + 1
            // A version with no entry, such as anything above 8, is skipped silently.
            if (UPDATES.containsKey(version)) {
                val commands = UPDATES.getValue(version)
                if (commands.isNotEmpty()) {
                    for (command in commands) {
                        // Statements run in array order, and an exception from execSQL leaves run
                        // before the version preference is written.
                        db.execSQL(command)
                    }
                }
            }
        }
    }
}
