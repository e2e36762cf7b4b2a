/*
 * Anko async task that stores the given last-listened book first, then prunes and syncs the listed
 * books, then the user row.
 */
package com.alvolia.andrapp.support

import org.jetbrains.anko.AnkoAsyncContext

internal class SyncBookAndUser(private val processing: UserSyncProcessing, private val lastBook: Long): (AnkoAsyncContext<UserSyncProcessing>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<UserSyncProcessing>) {
        processing.syncBook(lastBook)
        processing.onlyMyBooks()
        processing.syncUser()
    }
}
