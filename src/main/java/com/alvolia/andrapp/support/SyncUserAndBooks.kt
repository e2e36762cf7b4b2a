/*
 * Anko async task that updates the stored user, then prunes and syncs books, returning
 * onlyMyBooks's result, which is false only offline.
 */
package com.alvolia.andrapp.support

import org.jetbrains.anko.AnkoAsyncContext

internal class SyncUserAndBooks(private val processing: UserSyncProcessing): (AnkoAsyncContext<UserSyncProcessing>) -> Boolean {
    override fun invoke(ctx: AnkoAsyncContext<UserSyncProcessing>): Boolean {
        processing.syncUser()
        return processing.onlyMyBooks()
    }
}
