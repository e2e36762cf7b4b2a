/*
 * Callable for an Anko async block: it ignores its context argument and returns the current
 * account from UserApi, or whatever getMe yields.
 */
package com.alvolia.andrapp.support

import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.objects.user.User
import org.jetbrains.anko.AnkoAsyncContext

internal class FetchMeSecond(private val processing: UserSyncProcessing): (AnkoAsyncContext<UserSyncProcessing>) -> User? {
    override fun invoke(ctx: AnkoAsyncContext<UserSyncProcessing>): User? {
        return UserApi(processing.context).getMe(processing.wlr)
    }
}
