/*
 * Confirmation screen shown after registration or after a password-reset request. The "type" extra
 * chooses its picture, toolbar title and message. "register" and "forgot_password" each set all
 * three, and any other value leaves the layout's defaults. The button opens LoginActivity and
 * closes this screen.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ResetEmailSendedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_email_sended)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toLoginBtn = findViewById<Button>(R.id.toLoginBtn)
        val imgAct = findViewById<ImageView>(R.id.imgAct)
        val basicText = findViewById<TextView>(R.id.basicText)

        if (intent.getStringExtra("type").equals("register")) {
            // API 23 and below get the plain drawable, and newer versions get the ic_ variant. The
            // same split is used in the forgot_password branch.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                imgAct.setImageResource(R.drawable.register_image)
            } else {
                imgAct.setImageResource(R.drawable.ic_register_image)
            }
            // The title is set on the toolbar before setSupportActionBar is called below, so the
            // activity label does not replace it.
            toolbar.setTitle(R.string.registration)
            basicText.text = getString(R.string.password_sended_on_email)
        }

        if (intent.getStringExtra("type").equals("forgot_password")) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                imgAct.setImageResource(R.drawable.reset_email_sended)
            } else {
                imgAct.setImageResource(R.drawable.ic_reset_email_sended)
            }
            toolbar.setTitle(R.string.forgot_password)
            basicText.text = getString(R.string.reset_email_sended_message)
        }

        // Login is started and this screen finished, so Back from login skips this confirmation.
        toLoginBtn.setOnClickListener{
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**
     * Up acts like Back and returns to the screen that started this one.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
