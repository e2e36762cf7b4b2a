/*
 * Anko async task that ignores its context argument and fetches the current account with a new
 * UserApi, using the processing's context and wlr flag.
 */
package com.alvolia.andrapp.support

import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.objects.user.User
import org.jetbrains.anko.AnkoAsyncContext

internal class FetchMeFirst(private val processing: UserSyncProcessing): (AnkoAsyncContext<UserSyncProcessing>) -> User? {
    override fun invoke(ctx: AnkoAsyncContext<UserSyncProcessing>): User? {
        return UserApi(processing.context).getMe(processing.wlr)
    }
}
