package com.alvolia.andrapp.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.alvolia.andrapp.AppHost
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here, where Robolectric is the host: the backend replacement on a free local
 * port, then the manifest's launcher activity as Android starts it, and every activity the app
 * starts after it. Each screen reached is printed (its name and texts) and drawn to
 * target/screens/. Run by the README's start command (not part of `mvn test`).
 *
 * -Dstart.url=URL      open a deep link instead of the launcher intent
 * -Dstart.extras=k=v,… string extras for the first intent
 * -Dstart.input=id=text;…  text a user types into the first screen that has those views
 * -Dstart.click=id     the view the user then taps
 * -Dstart.wait=ms      how long each screen may load (default 6000)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app = AppHost.app
    private var input = System.getProperty("start.input", "").split(";").filter { "=" in it }
        .associate { it.substringBefore("=") to it.substringAfter("=") }
    private val wait = System.getProperty("start.wait", "6000").toLong()

    @Test
    fun start() {
        val server = AppHost.start()
        println("Backend replacement: ${server.url}")
        try {
            val queue = ArrayDeque(listOf(firstIntent()))
            var shown = 0
            while (queue.isNotEmpty() && shown < 12) {
                val intent = queue.removeFirst()
                val className = intent.component?.className
                if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue
                if (className == null || !className.startsWith(app.packageName)) {
                    println("-> leaves the app: $intent")
                    continue
                }
                val activity = AppHost.launch(intent)
                grantAskedPermissions(activity)
                AppHost.waitFor(wait) { activity.isFinishing }
                show(activity, ++shown)
                if (input.isNotEmpty() && type(activity)) {
                    AppHost.waitFor(5 * wait) { activity.isFinishing }
                    show(activity, ++shown)
                }
                while (true) queue.add(AppHost.nextStarted() ?: break)
            }
        } finally {
            server.stop()
        }
    }

    private fun firstIntent(): Intent {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val main = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo.name
        val url = System.getProperty("start.url", "")
        val intent = if (url.isEmpty()) launcher else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.setClassName(app, main)
        System.getProperty("start.extras", "").split(",").filter { "=" in it }
            .forEach { intent.putExtra(it.substringBefore("="), it.substringAfter("=")) }
        return intent
    }

    /** Grants what the activity asked for and answers its request, as the user would on a device. */
    private fun grantAskedPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Types the given input into this screen's views and taps start.click, if the screen has them all. */
    private fun type(activity: Activity): Boolean {
        val ids = input.keys.map { activity.resources.getIdentifier(it, "id", app.packageName) }
        if (ids.any { it == 0 || activity.findViewById<android.view.View>(it) == null }) return false
        input.values.zip(ids).forEach { (text, id) ->
            when (val view = activity.findViewById<android.view.View>(id)) {
                is TextInputLayout -> view.editText!!.setText(text)
                is EditText -> view.setText(text)
                is TextView -> view.text = text
            }
        }
        println("   typed: ${input.keys.joinToString()}")
        input = emptyMap()
        val click = System.getProperty("start.click", "")
        if (click.isNotEmpty()) {
            activity.findViewById<android.view.View>(activity.resources.getIdentifier(click, "id", app.packageName)).performClick()
            println("   tapped: $click")
        }
        return true
    }

    private fun show(activity: Activity, n: Int) {
        val name = activity.javaClass.simpleName
        val png = AppHost.snapshot(activity, File("target/screens/%02d-%s.png".format(n, name)))
        println("== Screen $n: $name (${png.path})")
        AppHost.texts(activity).distinct().forEach { println("   $it") }
    }
}
