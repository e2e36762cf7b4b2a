/*
 * Collects a name and an email, checks them on the device, then registers the user through
 * UserApi. The checks run in order: empty name, empty email, then email format. The first check
 * that fails puts an error on its field and ends the click. The register call runs on a background
 * thread. Its boolean result either opens ResetEmailSendedActivity with type "register" or marks
 * the email field.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import com.google.android.material.textfield.TextInputLayout
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RegistrationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this)
        setContentView(R.layout.activity_registration)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val regBtn = (findViewById<Button>(R.id.regBtn))
        val regName = (findViewById<TextInputLayout>(R.id.regName))
        val regEmail = (findViewById<TextInputLayout>(R.id.regEmail))

        regBtn.setOnClickListener{
            // Both inputs are trimmed first, so a field holding only spaces counts as empty.
            val name: String = regName.editText!!.text.toString().trim()
            val email: String = regEmail.editText!!.text.toString().trim()

            if (name.length < 1) {
                regName.error = getString(R.string.fill_all_fields)
                return@setOnClickListener
            }

            if (email.length < 1) {
                regEmail.error = getString(R.string.fill_all_fields)
                return@setOnClickListener
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                regEmail.error = getString(R.string.invalid_email)
                return@setOnClickListener
            }

            // UserApi is built on the UI thread with this activity. Only the register call runs in
            // the background.
            val api = UserApi(this)
            doAsync {

                val state = api.register(email, name)
                uiThread {
                    // Every false result from register is shown as the have_this_email message on
                    // the email field.
                    if (state) {
                        val intent = Intent(this@RegistrationActivity, ResetEmailSendedActivity::class.java)
                        intent.putExtra("type", "register")
                        // This activity is not finished, so going back from the confirmation
                        // screen returns to the filled-in form.
                        startActivity(intent)
                    } else {
                        regEmail.error = getString(R.string.have_this_email)
                    }
                }
            }
        }
    }

    /**
     * Up behaves like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
