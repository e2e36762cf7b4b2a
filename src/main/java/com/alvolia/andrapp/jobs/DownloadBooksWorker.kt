/*
 * Starts DownloadBookServices when DownloadBooksInfo reports that not every book is downloaded. It
 * returns success whether or not a service was started.
 */
package com.alvolia.andrapp.jobs

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvolia.andrapp.services.DownloadBookServices
import com.alvolia.andrapp.utils.DownloadBooksInfo

class DownloadBooksWorker(private val context: Context, params: WorkerParameters): Worker(context, params) {

    override fun doWork(): Result {

        if(!DownloadBooksInfo.checkIfAllBooksDownloaded(context)) {
            // From API 26 this start must use startForegroundService, and the service must then
            // call startForeground promptly or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(Intent(applicationContext, DownloadBookServices::class.java))
            } else {
                context.startService(Intent(applicationContext, DownloadBookServices::class.java))
            }
        }

        return Result.success()

    }

}
