package com.alvolia.andrapp

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerInitializer
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.stubserver.StubServer
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * What the device and the network do for the app here, shared by the start (AppStart) and the
 * tests: the backend replacement on this machine, the main looper run while background work goes
 * on, the activities the app starts, and what a screen shows.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * What a device does when the app's process starts (Robolectric parses the manifest's content
     * providers but starts none: WorkManager's and Firebase's initializers are declared there; nor
     * does it create a bound service), what it has (a Wi-Fi network, free storage), then the backend
     * replacement on a free local port with the app's setting pointed at it.
     */
    fun start(): StubServer {
        try {
            WorkManager.getInstance(app)
        } catch (e: IllegalStateException) {
            Robolectric.setupContentProvider(WorkManagerInitializer::class.java, "${app.packageName}.workmanager-init")
        }
        // A new process's Firebase: its instances and instance-id store live in statics, bound to
        // the Application that made them; the init provider reads the app's google-services values.
        FirebaseApp.clearInstancesForTest()
        ReflectionHelpers.setStaticField(FirebaseMessaging::class.java, "zzb", null)
        ReflectionHelpers.setStaticField(FirebaseInstanceId::class.java, "zzb", null)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        network(wifi = true)
        // 4 GB free in 4 KB blocks, on every path
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        // The player service the screens bind to, created as BIND_AUTO_CREATE would create it.
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlaybackService::class.java), service.onBind(Intent(app, MediaPlaybackService::class.java)))
        val server = StubServer(0).start()
        app.getSharedPreferences("RemoteConfigData", Context.MODE_PRIVATE).edit()
            .putString("api_domain", server.url).commit()
        return server
    }

    /** The running player service (start() created it), reached as the screens reach it: through its binder. */
    fun playerService(): MediaPlaybackService {
        var binder: IBinder? = null
        app.bindService(Intent(app, MediaPlaybackService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) { binder = service }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        check(waitFor(5000) { binder != null }) { "the player service was not bound" }
        return ReflectionHelpers.getField(binder, "this\$0")
    }

    /** Wi-Fi, or a mobile connection (Robolectric's network infos carry no type name; a device's do). */
    fun network(wifi: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
            .also { ReflectionHelpers.setField(it, "mTypeName", if (wifi) "WIFI" else "MOBILE") })
    }

    /** Signs in through the app's own API class, which stores the token as the app does. */
    fun signIn(email: String = "listener@example.com", password: String = "listen123") {
        check(UserApi(app).auth(email, password)) { "sign-in of $email failed" }
    }

    /** Runs the main looper until [done] holds or [timeoutMs] passes; background threads go on meanwhile. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** The next activity the app asked to start, if any. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Creates and shows the activity an intent names, as Android would. */
    fun launch(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /** The texts a screen shows, in layout order. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().trim())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        activity.supportTitle()?.let { out.add(it) }
        walk(activity.window.decorView)
        return out
    }

    private fun Activity.supportTitle(): String? =
        (this as? androidx.appcompat.app.AppCompatActivity)?.supportActionBar?.title?.toString()

    /** Writes a picture of the screen (native graphics) and returns its file. */
    fun snapshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
