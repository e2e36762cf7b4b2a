/*
 * Lets the signed-in user edit their profile. On open it takes the user from the local database,
 * or from the API when no row is stored and the network is up, then fills the two name fields and
 * the avatar. Saving needs both fields non-empty and a nickname the API accepts, after which
 * saveProfile sends the names and any new photo and writes the returned user back to the database.
 * Tapping the avatar opens a gallery pick whose image goes through a crop activity, and the
 * cropped bitmap waits in newPhoto until saved. Background work runs in doAsync blocks, and view
 * updates run in their uiThread callbacks.
 */
package com.alvolia.andrapp.support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.alvolia.andrapp.R
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.database.models.UserModel
import com.alvolia.andrapp.objects.user.User
import com.alvolia.andrapp.utils.NetworkConn
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputLayout
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

class UserProfileEditActivity : AppCompatActivity() {

    lateinit var userImage: ImageView
    /**
     * Filled by the background load in onCreate; it stays null if neither the database nor the API
     * yields a user, a case the NullPointerException handlers below absorb.
     */
    var user: User? = null
    /**
     * Null until a crop succeeds; saveProfile uploads a photo only when this is set.
     */
    var newPhoto: Bitmap? = null
    private lateinit var toolbar: Toolbar
    lateinit var fullName: TextInputLayout
    lateinit var nickName: TextInputLayout
    private lateinit var changePass: Button
    private lateinit var saveBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile_edit)

        userImage = findViewById(R.id.profile_image)
        fullName = findViewById(R.id.user_fullname)
        nickName = findViewById(R.id.user_nickname)
        changePass = findViewById(R.id.change_password)
        saveBtn = findViewById(R.id.save_changes)

        toolbar = findViewById(R.id.toolbar)

        this.setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        if (!NetworkConn.isNetworkConnected(this)) {
            val toast = Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
            toast.show()
            onBackPressed()
        }

        doAsync {
            // A stored row takes priority: the API is asked only when no row exists and the device
            // is online, and a non-null row overwrites user at the next step.
            var user_item: UserModel? = UserDBHelper(this@UserProfileEditActivity).read()
            if (user_item == null && NetworkConn.isNetworkConnected(this@UserProfileEditActivity)) {
                user = UserApi(this@UserProfileEditActivity).getMe()
            }
            if (user_item != null) {
                user = user_item.toDataObject()
            }

            uiThread {
                // The avatar is loaded only when online; the two swallowed exceptions leave the
                // layout's default image if user or its photo is missing.
                if (NetworkConn.isNetworkConnected(this@UserProfileEditActivity)) {
                    try {
                        Glide.with(this@UserProfileEditActivity)
                            .load(user!!.photo)
                            .apply { RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC) }
                            .into(userImage)
                    } catch (e : IllegalArgumentException) {
                        // ignored
                    } catch (e : NullPointerException) {
                        // ignored
                    }
                }
                // user!! throws when loading produced nothing, so the user gets the
                // wrong_try_later toast instead of pre-filled fields.
                try {
                    fullName.editText!!.setText(user!!.full_name)
                    nickName.editText!!.setText(user!!.name)
                } catch (e : NullPointerException) {
                    val toast = Toast.makeText(this@UserProfileEditActivity, R.string.wrong_try_later, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }

        saveBtn.setOnClickListener {
            // The check is on raw length, so a value of only spaces passes. For example, " " has
            // length 1 and is accepted.
            if (nickName.editText!!.text.toString().length < 1) {
                nickName.editText!!.error = getString(R.string.can_not_be_empty)
                return@setOnClickListener
            }
            if (fullName.editText!!.text.toString().length < 1) {
                fullName.editText!!.error = getString(R.string.can_not_be_empty)
                return@setOnClickListener
            }
            doAsync {
                // Runs off the main thread because it calls the API. A non-null result is shown as
                // the nickname field's error, and null lets the save go ahead.
                val validation_error:String? = UserApi(this@UserProfileEditActivity).checkUserName(nickName.editText!!.text.toString())
                uiThread {
                    if (validation_error != null) {
                        nickName.editText!!.error = validation_error
                        return@uiThread
                    }
                    // Reached only after both empty checks and the nickname check pass.
                    saveProfile()
                }
            }
        }

        changePass.setOnClickListener {
            var dialog = MaterialDialog(this@UserProfileEditActivity)
            dialog.customView(R.layout.change_password)
            dialog.show()

            val view = dialog.view

            // The dialog's view is looked up after show() so the inflated custom layout can be
            // searched.
            view!!.findViewById<Button>(R.id.passSaveChanges).setOnClickListener {
                var password:String = view!!.findViewById<TextInputLayout>(R.id.newPass).editText!!.text.toString()
                var passwordConf:String = view!!.findViewById<TextInputLayout>(R.id.retypeNewPass).editText!!.text.toString()
                // Passwords need at least 6 characters: "abc12" (5) is rejected, "abc123" (6)
                // passes.
                if (password.length < 6) {
                    view!!.findViewById<TextInputLayout>(R.id.newPass).editText!!.error = getString(R.string.password_length_6)
                    return@setOnClickListener
                }
                if (password != passwordConf) {
                    view!!.findViewById<TextInputLayout>(R.id.retypeNewPass).editText!!.error = getString(R.string.passwords_not_match)
                    return@setOnClickListener
                }
                // Always true at this point, since a mismatch has already returned.
                if (password == passwordConf) {
                    doAsync {
                        val res = UserApi(this@UserProfileEditActivity).updatePassword(password)
                        uiThread {
                            // The dialog is cancelled on both outcomes; only the toast text
                            // differs.
                            if (res) {
                                val toast = Toast.makeText(this@UserProfileEditActivity, R.string.updated_message, Toast.LENGTH_SHORT)
                                toast.show()
                                dialog.cancel()
                            }
                            if (!res) {
                                val toast = Toast.makeText(this@UserProfileEditActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                                toast.show()
                                dialog.cancel()
                            }
                        }
                    }
                }
            }
        }

        userImage.setOnClickListener {
            showPictureDialog()
        }
    }

    fun saveProfile() {
        doAsync {
            // The profile update runs first. When a new photo exists, res is replaced by the
            // updatePhoto result, so the stored row and the error check both use the later
            // response.
            var res = UserApi(this@UserProfileEditActivity).updateProfile(nickName.editText!!.text.toString(), fullName.editText!!.text.toString())
            if (newPhoto != null) {
                val base64 = encodeImage(newPhoto)
                res = UserApi(this@UserProfileEditActivity).updatePhoto(base64)
            }
            uiThread {
                // A null res shows a connection error and keeps the screen open so the user can
                // retry.
                if (res == null) {
                    val toast = Toast.makeText(this@UserProfileEditActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                    toast.show()
                }
                if (res != null) {
                    // Stores the fields the server returned under res.id, so the next load of this
                    // screen reads fresh data from the database without the API.
                    UserDBHelper(this@UserProfileEditActivity).update(res.id,
                        UserModel(res.id, res.name, res.full_name, res.email, res.photo, res.updated_at))
                    try {
                        onBackPressed()
                    } catch (e: NullPointerException) {
                        // ignored
                    }
                    // Called after onBackPressed so the activity also finishes if the back
                    // handling did not.
                    finish()
                }
            }
        }
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun showPictureDialog() {
        val galleryIntent = Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        // 123 is the request code matched in onActivityResult to tell this pick apart from the
        // crop result.
        startActivityForResult(galleryIntent, 123)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // picked image from the gallery: crop it to 250x250
        if (requestCode == 123 && data != null) {
            val contentURI = data.data
            try {
                CropImage.activity(contentURI)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMinCropResultSize(250, 250)
                    .setMaxCropResultSize(250, 250)
                    .start(this)
            } catch (e: IOException) {
                val toast = Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
        // result of the crop activity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && data != null) {
            val result =  CropImage.getActivityResult(data)
            // Any result other than RESULT_OK leaves newPhoto and the shown image unchanged.
            if (resultCode == RESULT_OK) {
                val resultUri = result.uri
                val imageStream: InputStream = contentResolver.openInputStream(resultUri)
                // decodeStream returns null for data it cannot decode; the previous photo is then
                // kept.
                val selectedImage: Bitmap? = BitmapFactory.decodeStream(imageStream)
                if (selectedImage != null) {
                    newPhoto = selectedImage
                    userImage.setImageBitmap(newPhoto)
                }
            }
        }
    }

    /**
     * Precondition: bm is non-null, which saveProfile ensures by checking newPhoto first. The
     * bitmap is compressed as JPEG at quality 100, and the bytes are Base64 encoded with DEFAULT
     * flags, which wrap the output with line breaks.
     */
    fun encodeImage(bm: Bitmap?): String {
        val baos = ByteArrayOutputStream()
        bm!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }
}
