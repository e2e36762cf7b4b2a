/*
 * Collects an email address and asks UserApi to send a password reset. The button handler checks
 * the trimmed input in two steps. Input of three characters or fewer gets a fill-all-fields toast.
 * Otherwise the platform email pattern decides, and the field's tint turns red on a mismatch or is
 * restored on a match. Only an address that passes both checks triggers the background resetPass
 * call. A true result opens ResetEmailSendedActivity with type "forgot_password"; a false one
 * shows a not-found toast.
 */
package com.alvolia.andrapp

import android.os.Bundle
import android.util.Patterns
import android.content.Intent
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import com.google.android.material.textfield.TextInputLayout
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ForgotPassActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this);
        setContentView(R.layout.activity_forgot_pass)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar);
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true);

        this.supportActionBar!!.setDisplayShowHomeEnabled(true);

        val emailEdF = findViewById<TextInputLayout>(R.id.restoreEmail);
        val restoreBtn = findViewById<Button>(R.id.restoreBtn);

        restoreBtn.setOnClickListener {
            // Trimming happens before both checks. For example, "  a@b " becomes "a@b", whose
            // length of 3 fails the length test.
            val email = emailEdF.editText!!.text.toString().trim();
            if(email.length > 3){
                if(Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    // Restoring the normal tint clears any red left from an earlier invalid
                    // attempt.
                    emailEdF.editText!!.setBackgroundTintList(resources.getColorStateList(R.color.text_input_tint));
                    val api = UserApi(this);

                    doAsync {
                        // resetPass runs off the main thread. A false result is reported to the
                        // user as no account existing for that email.
                        val status = api.resetPass(email);
                        uiThread {
                            if(status){
                                // This activity is not finished, so it remains on the back stack
                                // beneath the confirmation screen.
                                startActivity(
                                    Intent(
                                        this@ForgotPassActivity,
                                        ResetEmailSendedActivity::class.java
                                    ).also { it.putExtra("type","forgot_password") }
                                );
                            }
                            else{
                                val toast = Toast.makeText(this@ForgotPassActivity, this@ForgotPassActivity.getString(R.string.not_fount_account_with_email), Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    }
                }
                else{
                    emailEdF.editText!!.setBackgroundTintList(resources.getColorStateList(R.color.remove_red));
                    val toast = Toast.makeText(this, this.getString(R.string.invalid_email), Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
            else{
                val toast = Toast.makeText(this, this.getString(R.string.fill_all_fields), Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }

}
