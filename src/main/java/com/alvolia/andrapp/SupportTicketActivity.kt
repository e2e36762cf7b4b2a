/*
 * Collects a support or feedback message from the user, optionally with one picked image, and
 * sends it with device details through SystemApi. The "support_type" intent extra sets the mode,
 * which chooses the toolbar title and the type passed to the request. The system image picker
 * returns a Uri that onActivityResult stores. The remove button clears that Uri, and the send
 * handler reads it, encodes the image as a JPEG data URI and adds it to the payload. Sending
 * checks connectivity and field lengths on the main thread, runs the request on a background
 * thread, then shows a result dialog whose button finishes the activity.
 */
package com.alvolia.andrapp

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Html
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.api.SystemApi
import com.alvolia.andrapp.utils.NetworkConn
import com.google.android.material.textfield.TextInputLayout
import com.scottyab.rootbeer.RootBeer
import java.io.ByteArrayOutputStream
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SupportTicketActivity : AppCompatActivity() {
    lateinit var longOpsBar: ProgressBar
    lateinit var subject: TextInputLayout
    lateinit var message: EditText
    private lateinit var pickImageBnt: ImageView
    private lateinit var imageName: TextView
    private lateinit var removeImage: ImageView
    private lateinit var send: Button
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private val PICK_IMAGE_CODE = 6677
    /**
     * Uri of the attached image, or null when there is none; onActivityResult sets it, the remove
     * button clears it, and the send handler attaches an image only while it is non-null.
     */
    var imageUri: Uri? = null
    /**
     * Stays "support" when the intent has no "support_type" extra; a value other than "support" or
     * "feedback" is still sent, but neither title check below matches it.
     */
    var supportType: String = "support"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_ticket)

        if(intent.hasExtra("support_type"))
            // hasExtra checks only the key, so the !! throws when the key maps to null or to a
            // non-String value.
            supportType = intent.getStringExtra("support_type")!!

        longOpsBar = findViewById(R.id.longOpsBar)
        subject = findViewById(R.id.messageSubject)
        message = findViewById(R.id.message)
        send = findViewById(R.id.send_btn)
        pickImageBnt = findViewById(R.id.addImage)
        imageName = findViewById(R.id.attachedImage)
        removeImage = findViewById(R.id.removeImage)
        
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar has just installed the toolbar, so supportActionBar is non-null
        // here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        if(supportType == "support")
            supportActionBar!!.setTitle(getString(R.string.support_type_support))
        if(supportType == "feedback")
            supportActionBar!!.setTitle(getString(R.string.support_type_feedback))

        pickImageBnt.setOnClickListener {
            val i = Intent(Intent.ACTION_PICK)
            i.type = "image/*"
            i.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png", "image/jpg"))
            startActivityForResult(i, PICK_IMAGE_CODE)

        }

        removeImage.setOnClickListener {
            imageUri = null
            imageName.setText("")
            // it is the remove icon itself, which stays hidden until another image is picked.
            it.visibility = View.GONE
        }

        send.setOnClickListener {
            if(!NetworkConn.isNetworkConnected(this)){
                val toast =  Toast.makeText(
                    this,
                    R.string.no_network,
                    Toast.LENGTH_SHORT
                )
                toast.show()
                return@setOnClickListener
            }

            val messageSubject = subject.editText!!.text.toString()
            // The length check below applies to this HTML string rather than the raw text, so its
            // character count includes the markup.
            val messageText = Html.toHtml(message.text)
            // Both fields need at least two characters; for example, a subject of "A" shows the
            // required-field toast and nothing is sent.
            if(messageSubject.length < 2 || messageText.length < 2)
            {
                val toast =  Toast.makeText(
                    this,
                    R.string.error_field_required,
                    Toast.LENGTH_SHORT
                )
                toast.show()
                return@setOnClickListener
            }
            
            var sharedPref: SharedPreferences = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            // Free space is measured on the user's configured books folder, falling back to books
            // under the app's external files directory; File.freeSpace reports 0 when the path
            // names no partition.
            val booksStorage =  sharedPref.getString(
                "books_storage_dir",
                "${this.getExternalFilesDir("")}/books"
            )!!

            val activityManager: ActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            // getMemoryInfo fills memoryInfo in place, and availMem is a byte count.
            activityManager.getMemoryInfo(memoryInfo)
            
            val appVersion = packageManager.getPackageInfo(packageName,0).versionName
            
            // Every value is a string; free_space and free_ram are byte counts written as decimal
            // text.
            val data: MutableMap<String, String> =  mutableMapOf(
                "free_space" to File(booksStorage).freeSpace.toString(),
                "free_ram" to memoryInfo.availMem.toString(),
                "app_version" to appVersion,
                "os_type" to "android",
                "os_version" to Build.VERSION.RELEASE,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "subject" to messageSubject,
                "message" to messageText
            )

            if(imageUri != null){
                val mime = contentResolver.getType(imageUri!!)
                val screen = MediaStore.Images.Media.getBitmap(contentResolver, imageUri!!)
                // The data URI has the form data:image/png;base64, followed by the encoded bytes,
                // with the prefix type taken from the content resolver.
                val imageString = "data:$mime;base64," + encodeImage(screen)

                data["image"] = imageString
            }
            
            val rootBeer = RootBeer(this)
            // The rooted key is always present, as either "true" or "false".
            if (rootBeer.isRooted) {
                data["rooted"] = "true"
            } else {
                data["rooted"] = "false"
            }

            // The progress bar appears here and is hidden on the UI thread once the request
            // returns.
            longOpsBar.visibility = View.VISIBLE
            
            doAsync {
                // supportTicket runs off the main thread, and its Boolean result chooses which
                // dialog is shown.
                val success = SystemApi(this@SupportTicketActivity).supportTicket(supportType, data)
                uiThread {
                    longOpsBar.visibility = View.GONE
                    val okButtonText = R.string.close_text
                    if(success) {
                        val dialog = MaterialDialog(this@SupportTicketActivity)
                        dialog.message(R.string.support_final_message)
                        // Both outcomes end the same way: the close button dismisses the dialog
                        // and finishes the activity, whether or not the ticket was sent.
                        dialog.negativeButton(okButtonText) {
                            dialog.onBackPressed()
                            this@SupportTicketActivity.finish()
                        }
                        dialog.show()
                    }
                    else{
                        val dialog = MaterialDialog(this@SupportTicketActivity)
                        dialog.message(R.string.wrong_try_later)
                        dialog.negativeButton(okButtonText) {
                            dialog.onBackPressed()
                            this@SupportTicketActivity.finish()
                        }
                        dialog.show()
                    }
                }

            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like back, and returning true marks the navigation as
        // handled.
        this.onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a null intent leaves any earlier attachment in place.
        if (requestCode == PICK_IMAGE_CODE && resultCode == Activity.RESULT_OK && data != null) {

            imageUri = data.data
            if (imageUri != null) {

                removeImage.setVisibility(View.VISIBLE)
                imageName.setText(getRealFileName())
            }
        }
    }

    /**
     * Compresses to JPEG at quality 100, then encodes with Base64.DEFAULT, which wraps the output
     * with line breaks every 76 characters; bm must be non-null or the !! throws.
     */
    fun encodeImage(bm: Bitmap?): String {
        val baos = ByteArrayOutputStream()
        bm!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val b: ByteArray = baos.toByteArray()

        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    // Display name of the picked image, taken from the content provider for content URIs
    private fun getRealFileName():String {
        if (imageUri == null)
            return ""
        if (imageUri!!.scheme!! != "content") {
            return imageUri!!.lastPathSegment!!
        }

        // use also closes the cursor when the block exits through the early return.
        contentResolver.query(imageUri!!, null, null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column.
                val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val name = cursor.getString(columnIndex)
                cursor.close()
                return name
            }
            cursor?.close()
        }
        // The name stays empty when the query yields no cursor or no rows.
        return ""
    }
}
