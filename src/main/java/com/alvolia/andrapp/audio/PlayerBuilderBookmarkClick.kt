/*
 * Lets the listener save a bookmark at the current playback position, or offers a subscription
 * instead. On click, a user for whom BillingOps(context).check() is false and who already has 5 or
 * more bookmarks gets a dialog linking to SubsListActivity. Everyone else gets a dialog asking for
 * a title. Confirming it sends BookmarksApi.add on a background thread, then on the UI thread
 * shows a toast, broadcasts a list refresh for the book and clears the OkHttp cache directory.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.alvolia.andrapp.BookmarksBookActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.SubsListActivity
import com.alvolia.andrapp.api.BookmarksApi
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

internal class PlayerBuilderBookmarkClick(private val builder: PlayerBuilder, private val context: Context, private val mediaMetadata: MediaMetadataCompat) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Users without a subscription may only keep a limited number of bookmarks
        if (!BillingOps(context).check() && context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).getInt("user_bookmarks_count", 0) >= 5) {
            MaterialDialog(context).show {
                message(R.string.bookmark_subs_message)
                negativeButton(R.string.close_text)
                positiveButton(R.string.profile_subscriptions) {
                    context.startActivity(Intent(context, SubsListActivity::class.java))
                    it.cancel()
                }
            }
        } else {
            val bookId = mediaMetadata.getLong("book_id")
            val trackId = mediaMetadata.getLong("track_id")
            // The playback position is in milliseconds, and integer division turns it into whole
            // seconds, so 125900 becomes 125.
            val position = builder.mediaController.playbackState.position / 1000
            MaterialDialog(context).show {
                title(R.string.bookmark_add_title)
                icon(R.drawable.ic_add_bookmark)
                // The callback gets the typed title, which is capped at 50 characters and may be
                // empty.
                input(hintRes = R.string.bookmark_title_placeholder, maxLength = 50, allowEmpty = true) { dialog, text ->
                    if (!NetworkConn.isNetworkConnected(context)) {
                        Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show()
                        dialog.cancel()
                        // This return leaves only the input lambda, so no request is sent when the
                        // device is offline.
                        return@input
                    }
                    // The network call runs off the main thread, and all toasts, the broadcast and
                    // the dialog calls are made inside uiThread.
                    doAsync {
                        // A null result is the only case treated as failure; the second argument
                        // is always an empty string.
                        val result = BookmarksApi(context).add(text.toString(), "", bookId, trackId, position)
                        uiThread {
                            if (result != null) {
                                Toast.makeText(context, R.string.bookmark_added, Toast.LENGTH_SHORT).show()
                                // The broadcast carries book_id, so a receiver can refresh the
                                // list for this book only.
                                val broadcastUpdateIntent = Intent(BookmarksBookActivity().UPDATE_BOOKMARKS_LIST)
                                broadcastUpdateIntent.putExtra("book_id", bookId)
                                context.sendBroadcast(broadcastUpdateIntent)
                                // Drop the cached HTTP responses
                                File(context.cacheDir.toString() + "/okhttp").deleteRecursively()
                                dialog.cancel()
                            } else {
                                Toast.makeText(context, R.string.wrong_try_later, Toast.LENGTH_SHORT).show()
                                dialog.cancel()
                            }
                        }
                    }
                }
                positiveButton(R.string.add_text)
                negativeButton(R.string.close_text)
            }
        }
    }

}
