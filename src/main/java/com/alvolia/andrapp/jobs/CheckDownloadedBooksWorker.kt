/*
 * Refreshes the "DownloadedBooks" preferences cache from the books that
 * BooksBDHelper.readToDownload returns. For each book, it stores under the book id whether
 * DownloadBooksInfo reports that book as downloaded. The work always reports success.
 */
package com.alvolia.andrapp.jobs

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.utils.DownloadBooksInfo

class CheckDownloadedBooksWorker(private val context: Context, private val params: WorkerParameters): Worker(context, params) {

    override fun doWork(): Result {

        val downBooks = BooksBDHelper(context).readToDownload()
        if (downBooks.size > 0) {
            for (book in downBooks) {
                // One edit is applied per book, and the key is the id as a string, e.g. id 42 is
                // stored as "42".
                context.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit()
                        .putBoolean(book.id.toString(), DownloadBooksInfo.isBookDownloaded(context, book.id)).apply()
            }
        }

        return Result.success()

    }

}
