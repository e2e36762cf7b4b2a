/*
 * Receives Firebase push messages and turns each data payload into one notification under id 2,
 * choosing the activity it opens from payload_type. onCreate registers a PushNotifReceiver for the
 * add-to-my-books action for the life of the service. Book payloads attach a button whose
 * broadcast that receiver handles. onMessageReceived checks the user's push setting, clears the
 * okhttp cache directory, and hands the data map to payload, which builds the category, images,
 * action and channel. onNewToken sends the new token with the stored install id whenever a network
 * is connected.
 */
package com.alvolia.andrapp.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.alvolia.andrapp.BasicActivity
import com.alvolia.andrapp.BookActivity
import com.alvolia.andrapp.CommentsActivity
import com.alvolia.andrapp.NewsActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.api.ApiRequest
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.receivers.PushNotifReceiver
import com.alvolia.andrapp.utils.NetworkConn
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult

class AlvoliaGCMService: FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        // receiver_state records that registration happened, so onDestroy unregisters only a
        // receiver that was registered.
        receiver = PushNotifReceiver()
        val filter = IntentFilter()
        filter.addAction(receiver.ADD_TO_MY_BOOKS_FROM_NOTIFY)
        // Not exported, so only broadcasts from this app arrive. This is why the add-to-books
        // intent sets the package. The flag exists from API 33; before it the plain form is used.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(receiver, filter)
        receiver_state = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which this check avoids.
        if(receiver_state) {
            unregisterReceiver(receiver)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The default is true, so pushes are shown unless the user has turned them off.
        if(!getSharedPreferences("UserSettings", 0).getBoolean("push_notifications", true)){
            return
        }
        // This empties the okhttp directory under cacheDir before any image is fetched; the result
        // of deleteRecursively is ignored.
        val file = File(applicationContext.cacheDir.toString()+ "/okhttp")
        file.deleteRecursively()
        if(message.data != null) {
            val data: Map<String, String> = message.data
            payload(data)
        }
    }

    override fun onNewToken(token: String) {
        // When offline the token is dropped, since nothing here stores it for later.
        if(!NetworkConn.isNetworkConnected(this)){return}
        doAsync {
            // install_uuid falls back to an empty string, so the !! never fails on a missing key.
            UserApi(this@AlvoliaGCMService).sendGCMKey(getSharedPreferences("UserSettings", 0).getString("install_uuid", "")!!, token)
        }
    }

    private fun payload(data: Map<String, String>) {
        // A missing or unknown payload_type opens the main screen.
        var resultIntent: Intent = Intent(this, BasicActivity::class.java)
        // This stays null unless the payload is a book, and later decides whether the
        // add-to-my-books button is attached.
        var book_id: Long? = null

        if(data.containsKey("payload_type") && data["payload_type"] == "book"){
            // A missing or non-numeric book_id throws here, so no notification is shown.
            book_id = data["book_id"]!!.toLong()

            resultIntent = Intent(this, BookActivity::class.java)
            resultIntent.putExtra("book_id", book_id)
        }

        if(data.containsKey("payload_type") && data["payload_type"] == "news"){
            resultIntent = Intent(this, NewsActivity::class.java)
            // news_id is passed on as a String, unlike the Long ids of the other types.
            resultIntent.putExtra("news_id", data["news_id"])
        }

        if(data.containsKey("payload_type") && data["payload_type"] == "comment_reply"){
            // The commented object's id travels under the "book_id" extra, with comment_type under
            // "type".
            val object_id = data["comment_object_id"]!!.toLong()
            val type = data["comment_type"]

            resultIntent = Intent(this, CommentsActivity::class.java)
            resultIntent.putExtra("type", type)
            resultIntent.putExtra("book_id", object_id)
        }

        if(data.containsKey("payload_type") && data["payload_type"] == "system_message"){
            resultIntent = Intent(this, BasicActivity::class.java)
        }

        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntent(Intent(applicationContext, BasicActivity::class.java))
        stackBuilder.addNextIntent(resultIntent)
        val notif: NotificationCompat.Builder = NotificationCompat.Builder(this)
        // For example, "book" maps to RECOMMENDATION and "comment_reply" to MESSAGE, while news,
        // system_message and unknown types get STATUS.
        when(data["payload_type"]) {
            "book" -> {
                notif.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            }
            "news" -> {
                notif.setCategory(NotificationCompat.CATEGORY_STATUS)
            }
            "comment_reply" -> {
                notif.setCategory(NotificationCompat.CATEGORY_MESSAGE)
            }
            "system_message" -> {
                notif.setCategory(NotificationCompat.CATEGORY_STATUS)
            }
            else -> {
                notif.setCategory(NotificationCompat.CATEGORY_STATUS)
            }
        }
        notif.setDefaults(0)
        notif.priority = NotificationCompat.PRIORITY_DEFAULT
        notif.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notif.setSmallIcon(R.mipmap.ic_splash_icon)
        notif.setShowWhen(true)
        notif.setAutoCancel(true)
        // A missing key gives null, and null.toString() shows the literal text "null".
        notif.setContentTitle(data["title"].toString())
        notif.setContentText(data["message"].toString())
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same
        // activity, so a tap always carries this message's extras.
        val resultPendingIntent: PendingIntent? = PendingIntent.getActivity(
            this,
            0, resultIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        notif.setContentIntent(resultPendingIntent)

        // When a book_cover is present, image is not loaded at all, and the cover is used as the
        // big picture instead.
        if(data.containsKey("image") && !data.containsKey("book_cover") && data["image"] != null) {
            val large_img = getBitmapByUrl(data["image"]!!)
            if(large_img != null){
                notif.setLargeIcon(large_img)
            }
        }

        if(book_id != null){
            val addBookToMustListen = getString(R.string.notify_add_to_my_books)
            // setPackage makes the broadcast target this app, which the not-exported receiver
            // registration needs in order to receive it.
            val addtoBook = Intent(PushNotifReceiver().ADD_TO_MY_BOOKS_FROM_NOTIFY)
            addtoBook.setPackage(packageName)
            addtoBook.putExtra("book_id", book_id!!)
            // With request code 0 and FLAG_UPDATE_CURRENT, the book_id of an existing button
            // intent is overwritten by this one.
            val bookPIaddToMyBooks = PendingIntent.getBroadcast(this, 0, addtoBook, PendingIntent.FLAG_UPDATE_CURRENT)
            notif.addAction(R.drawable.ic_add_wite_24dp, addBookToMustListen, bookPIaddToMyBooks)
        }

        if(data.containsKey("book_cover") && data["book_cover"] != null) {
            val big_img = getBitmapByUrl(data["book_cover"]!!)
            if(big_img != null){
                notif.setStyle(NotificationCompat.BigPictureStyle().bigPicture(big_img))
            }
        }

        // A builder holds one style, so for system messages the big text replaces any big picture
        // set above.
        if(data.containsKey("payload_type") && data["payload_type"] == "system_message"){
            notif.setStyle(NotificationCompat.BigTextStyle().bigText(data["message"].toString()))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            notif.setChannelId(ALVOLIA_PUSH_CHANNEL)
            // A fixed id means each new push replaces the previous notification instead of
            // stacking.
            NotificationManagerCompat.from(this).notify(2, notif.build())
        } else {
            NotificationManagerCompat.from(this).notify(2, notif.build())
        }
    }

    // Loads the image on a background thread and waits for it; any load failure yields null
    private fun getBitmapByUrl(url: String): Bitmap? {
        // get() blocks the calling thread with no time limit; a failure inside the block arrives
        // wrapped in ExecutionException and yields null.
        return try {
            val b = doAsyncResult {
                val api = ApiRequest(this@AlvoliaGCMService)
                api.getImgBitmap(url)
            }
            b.get()
        }catch (e: SocketTimeoutException){
            null
        }catch (e: UnknownHostException){
            null
        }catch (e: SSLException){
            null
        }catch (e: TimeoutException){
            null
        }catch (e: Error){
            null
        }catch (e: ExecutionException){
            null
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun initNotificationChannel() {
        val name : CharSequence = getString(R.string.push_notif_channel)
        val description = getString(R.string.push_notif_channel_desc)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(ALVOLIA_PUSH_CHANNEL, name, importance)
        channel.description = description
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * This must stay equal to the receiver's private constant of the same name.
     */
    private val ALVOLIA_PUSH_CHANNEL = "ALVOLIA_PUSH_CHANNEL"
    private lateinit var receiver: PushNotifReceiver
    private var receiver_state: Boolean = false
}
