/*
 * Syncs the user in the background. When a stored JWT is present, it checks the token through
 * UserApi and, if the check passes, runs a billing check and then the background sync. It returns
 * success on every path.
 */
package com.alvolia.andrapp.jobs

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps

class UserSyncWorker(private val context: Context, private val params: WorkerParameters): Worker(context, params) {

    override fun doWork(): Result {

        val token = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getString("jwt", "")!!

        // A missing token reads as "" and stops here, as does any token shorter than five
        // characters.
        if (token.length < 5) {
            return Result.success()
        }

        if (UserApi(context).checkToken(false)) {
            BillingOps(context).fullCheck(false)
            UserSyncProcessing(context, false).bgSync()
        }

        return Result.success()

    }

}
