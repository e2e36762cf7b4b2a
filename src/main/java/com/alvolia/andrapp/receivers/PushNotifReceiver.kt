/*
 * Turns the add-to-my-books button of a push notification into a follow-up notification that
 * replaces the original one. onReceive compares the local book count with the billing check.
 * Without a passing check and with three or more books, it posts a subscription prompt and stops.
 * Otherwise it calls the user API and the local sync off the main thread, then posts a
 * confirmation on the UI thread. Both follow-ups start from getNotifyBody and carry an open-book
 * action from getOpenBookPI. On Android O and later they pass through initNotificationChannel
 * before being posted under id 2.
 */
package com.alvolia.andrapp.receivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alvolia.andrapp.BasicActivity
import com.alvolia.andrapp.BookActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.SubsListActivity
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Handles the "add to my books" button broadcast from a push notification. AlvoliaGCMService
 * registers it at runtime, not exported.
 */
class PushNotifReceiver : BroadcastReceiver() {

    override fun onReceive(mContext: Context, mIntent: Intent?) {
        // A null intent or any other action is ignored; the service registers this receiver for
        // exactly this action string.
        if(mIntent != null && mIntent.action == ADD_TO_MY_BOOKS_FROM_NOTIFY) {
            val bookHelper = BooksBDHelper(mContext)
            val bcount = bookHelper.count()
            // The limit applies only when the billing check fails: with 3 stored books the prompt
            // is shown and nothing is added, while with 2 books the add goes ahead.
            if(!BillingOps(mContext).check() && bcount >= 3){
                needSubscribeNotify(mContext, mIntent)
                return
            }

            // The server call runs first and the local sync second, both on a background thread;
            // the confirmation is posted only after both have returned.
            doAsync {
                // Bundle.getLong returns 0 when the book_id extra is missing, so both calls would
                // then receive 0.
                UserApi(mContext).addBookToMustListen(mIntent.extras.getLong("book_id"))
                UserSyncProcessing(mContext).addToMyBooks(mIntent.extras.getLong("book_id"))
                uiThread {
                    booksAddedNotify(mContext, mIntent)
                }
            }
        }

    }

    private fun needSubscribeNotify(c: Context, i: Intent){
        val resultIntent = Intent(c, SubsListActivity::class.java)
        val resultPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                c,
                0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        val notif: NotificationCompat.Builder = getNotifyBody(c)
        notif.setContentText(c.getString(R.string.notify_need_subs))
        // The prompt offers two buttons: open the book that was offered, or open the subscription
        // list.
        notif.addAction(0, c.getString(R.string.notify_open_book_btn), getOpenBookPI(i.extras.getLong("book_id"), c))
        notif.addAction(0, c.getString(R.string.notify_open_subslist), resultPendingIntent)
        // Channels exist only from Android O, so before O the builder is posted without a channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel(c)
            notif.setChannelId(ALVOLIA_PUSH_CHANNEL)
            // Id 2 is the one AlvoliaGCMService uses, so this replaces the push notification the
            // button was pressed on.
            NotificationManagerCompat.from(c).notify(2, notif.build())
        } else {
            NotificationManagerCompat.from(c).notify(2, notif.build())
        }
    }

    /**
     * The confirmation is posted under the same id 2, so it replaces the push notification just as
     * the prompt does.
     */
    fun booksAddedNotify(c: Context, i: Intent){
        val notif: NotificationCompat.Builder = getNotifyBody(c)
        notif.setContentText(c.getString(R.string.notify_book_added))
        notif.addAction(0, c.getString(R.string.notify_open_book_btn), getOpenBookPI(i.extras.getLong("book_id"), c))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel(c)
            notif.setChannelId(ALVOLIA_PUSH_CHANNEL)
            NotificationManagerCompat.from(c).notify(2, notif.build())
        } else {
            NotificationManagerCompat.from(c).notify(2, notif.build())
        }
    }

    /**
     * Must match AlvoliaGCMService.initNotificationChannel. Once a channel exists, recreating it
     * only updates name and description; importance, lights, vibration and sound keep their first
     * values.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun initNotificationChannel(c: Context) {
        val name : CharSequence = c.getString(R.string.push_notif_channel)
        val description = c.getString(R.string.push_notif_channel_desc)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(ALVOLIA_PUSH_CHANNEL, name, importance)
        channel.description = description
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
        val notificationManager = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * This uses request code 0 with FLAG_UPDATE_CURRENT, so a later call for another book rewrites
     * the extras of the existing pending intent, and every live open-book button then opens the
     * latest book_id.
     */
    private fun getOpenBookPI(book_id: Long, c: Context): PendingIntent{
        val bookIntent = Intent(c, BookActivity::class.java)
        bookIntent.putExtra("book_id", book_id)
        return PendingIntent.getActivity(
            c,
            0, bookIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * The base builder for both follow-ups sets no defaults, no title and auto-cancel, so a tap
     * dismisses the notification and opens BasicActivity.
     */
    private fun getNotifyBody(c: Context) : NotificationCompat.Builder{
        val notif: NotificationCompat.Builder = NotificationCompat.Builder(c)
        notif.setDefaults(0)
        notif.priority = NotificationCompat.PRIORITY_DEFAULT
        notif.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notif.setSmallIcon(R.mipmap.ic_splash_icon)
        notif.setShowWhen(true)
        notif.setAutoCancel(true)
        val resultIntent = Intent(c, BasicActivity::class.java)
        // FLAG_CANCEL_CURRENT cancels any existing pending intent for BasicActivity with request
        // code 0 and creates a new one.
        val resultPendingIntent: PendingIntent =
            PendingIntent.getActivity(
                c,
                0, resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        notif.setContentIntent(resultPendingIntent)
        return notif
    }

    /**
     * This must equal the service's own channel constant, or the follow-ups would land in a
     * different channel.
     */
    private val ALVOLIA_PUSH_CHANNEL = "ALVOLIA_PUSH_CHANNEL"

    /**
     * This is an instance property, so the service creates a receiver instance just to read it,
     * both for the intent filter and for the button intent.
     */
    val ADD_TO_MY_BOOKS_FROM_NOTIFY = "com.alvolia.andrapp.ADD_TO_MY_BOOKS_FROM_NOTIFY"
}
