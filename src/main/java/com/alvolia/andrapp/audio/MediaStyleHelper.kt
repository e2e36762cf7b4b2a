/*
 * Builds a partly configured notification from a media session's current metadata, and tapping it
 * opens BookActivity above BasicActivity in a synthetic back stack. The one method reads the
 * session's controller and returns null early when no metadata is set. Otherwise it copies artist,
 * album, title and album art into the builder and returns it unbuilt to the caller.
 */
package com.alvolia.andrapp.audio

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat

import com.alvolia.andrapp.BasicActivity
import com.alvolia.andrapp.BookActivity

object MediaStyleHelper {
    /**
     * Build a notification using the metadata of the given media session.
     * @param context Context used to construct the notification.
     * @param mMediaSession Media session to get information.
     * @return A pre-built notification with information from the given media session,
     * or null if the session has no metadata.
     */
    fun from(context: Context, mMediaSession: MediaSessionCompat): NotificationCompat.Builder? {
        val controller: MediaControllerCompat = mMediaSession.controller

        // This check comes before the non-null read below, so a session without metadata yields
        // null instead of failing.
        if (controller.metadata == null) {
            return null
        }

        val mediaMetadata: MediaMetadataCompat = controller.metadata

        // With BasicActivity as the parent and BookActivity on top, Back from the book screen
        // returns to BasicActivity.
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntent(Intent(context, BasicActivity::class.java))
        val bookActivityIntent = Intent(context, BookActivity::class.java)
        // A missing "book_id" key reads as 0 here, not null.
        bookActivityIntent.putExtra("book_id", mediaMetadata.getLong("book_id"))
        stackBuilder.addNextIntent(bookActivityIntent)

        val builder = NotificationCompat.Builder(context)

        // Zero defaults with null vibration and sound keep rebuilds silent. Request code 0 with
        // FLAG_CANCEL_CURRENT replaces any earlier intent, so the newest book_id is used.
        builder.setDefaults(0)
            .setVibrate(null)
            .setSound(null)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSubText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
            .setContentText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
            .setContentTitle(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            .setLargeIcon(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
            .setContentIntent(
                stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setShowWhen(false)
            .setAutoCancel(false)

        return builder
    }

}
