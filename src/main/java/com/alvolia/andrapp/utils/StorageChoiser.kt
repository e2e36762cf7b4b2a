/*
 * Picks and saves the folder where books are stored, in the "UserSettings" preferences.
 * autoSetStorage acts only when no usable path is saved: it asks getFilePath for a removable SD
 * card, which falls back to the primary app-specific external folder, then creates a "books"
 * subfolder and saves its path with an SD-card flag. autoReSetStorage clears the saved path to
 * force a new choice.
 */
package com.alvolia.andrapp.utils

import android.content.Context
import android.os.Environment

import java.io.File
import java.io.IOException

class StorageChoiser(private val context: Context) {
    fun autoSetStorage() {
        val sharedPreferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        val storageDir = sharedPreferences.getString("books_storage_dir", "") ?: "";
        // A saved path shorter than 5 characters, including the missing-key default, counts as
        // unset; any longer value is kept untouched.
        if (storageDir.length < 5) {
            var storageIsOnSDCard = true;
            var fullPath: String = getFilePath(storageIsOnSDCard /*missing sdcard - then set internal*/)
            // The flag turns false when getFilePath fell back, as when no removable card exists
            // and the primary folder's path comes back.
            storageIsOnSDCard = fullPath != context.getExternalFilesDir("")?.absolutePath

            val file = File(fullPath, "books");
            if (!file.exists()) {
                file.mkdirs();
            }

            var npath: String = file.path;
            try {
                // If canonicalization throws, the plain path is saved instead.
                npath = file.canonicalPath
            } catch (e: IOException) {
            }

            sharedPreferences.edit().putString("books_storage_dir", npath)
                    .putBoolean("storage_on_sdcard", storageIsOnSDCard).apply()
        }
    }

    fun autoReSetStorage() {
        val sharedPreferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        sharedPreferences.edit().remove("books_storage_dir").apply()
        autoSetStorage();
    }

    /**
     * true takes the first removable, non-emulated volume, false the first emulated, non-removable
     * one; without a match the primary app folder is used.
     */
    fun getFilePath(sdcard: Boolean): String {

        val storages = context.getExternalFilesDirs("");
        var fullPath = ""
        if (sdcard) {
            for (i in storages.indices) {
                val s = storages[i] ?: continue;
                try {
                    if (!Environment.isExternalStorageEmulated(s) && Environment.isExternalStorageRemovable(s)) {
                        fullPath = s.absolutePath;
                        break;
                    }
                } catch (e: NullPointerException) {
                } catch (e: IllegalArgumentException) {
                }

            }
        }
        if (!sdcard) {
            for (i in storages.indices) {
                val s = storages[i] ?: continue;
                try {
                    if (Environment.isExternalStorageEmulated(s) && !Environment.isExternalStorageRemovable(s)) {
                        fullPath = s.absolutePath;
                        break;
                    }
                } catch (e: NullPointerException) {
                } catch (e: IllegalArgumentException) {
                }
            }
        }

        if (fullPath.length < 5) {
            val externalFilesDir = context.getExternalFilesDir("")
            fullPath = externalFilesDir!!.absolutePath
        }

        return fullPath;
    }
}
