package com.alvolia.andrapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.database.helpers.UserDBHelper

class AboutActivity: AppCompatActivity() {

    private var copyrightDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val myToolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(myToolbar)

        // Safe to force-unwrap because setSupportActionBar on the line above has just installed
        // the toolbar as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val appVersion: TextView = findViewById(R.id.appVersion)
        val emailWriteBnt: LinearLayout = findViewById(R.id.emailWriteBnt)
        val supportEmail: LinearLayout = findViewById(R.id.supportEmail)
        val db = UserDBHelper(this)

        db.read()

        // Flags 0 requests no extra package details; versionName alone is needed, and a null
        // versionName would display as "v. null".
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val version = packageInfo.versionName
        appVersion.text = "v. $version"

        val copyrightBtn: Button = findViewById(R.id.copyright)
        copyrightBtn.setOnClickListener (
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Each tap builds a fresh dialog rather than reusing the stored one.
                        val copyrightBuilder = MaterialDialog(this@AboutActivity).apply {
                            title(R.string.copyright_message_title)
                            message(R.string.copyright_message_content)
                            negativeButton(R.string.close_text)
                        }
                        copyrightBuilder.show()
                        // Storing after show overwrites any earlier dialog reference, so onDestroy
                        // can only cancel the latest one.
                        copyrightDialog = copyrightBuilder
                    }
                }
        )

        val faqBtn: Button = findViewById(R.id.faq)

        faqBtn.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Opened with ACTION_VIEW so the system picks whichever app handles web
                        // links.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.sample-reader.example/kb/index.php")))
                    }
                }
        )

        emailWriteBnt.setOnClickListener (
                object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        val intent = Intent(this@AboutActivity, SupportTicketActivity::class.java)
                        // Both contact entries open the same screen and differ only by this extra,
                        // "feedback" here versus "support" below.
                        intent.putExtra("support_type", "feedback")
                        startActivity(intent)
                    }
                }
        )

        supportEmail.setOnClickListener (
                object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        val intent = Intent(this@AboutActivity, SupportTicketActivity::class.java)
                        intent.putExtra("support_type", "support")
                        startActivity(intent)
                    }
                }
        )

        val privacyPolicyBtn: Button = findViewById(R.id.privacyPolicy)

        privacyPolicyBtn.setOnClickListener (
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://sample-reader.example/about/privacy-policy")))
                    }
                }
        )

        val telegramChannel: LinearLayout = findViewById(R.id.telegramChannel)

        telegramChannel.setOnClickListener (
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_reader")))
                    }
                }
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is treated as back, so this screen simply finishes instead of rebuilding a
        // parent activity.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling a dialog that is still showing keeps it from outliving the activity window
        // that hosts it.
        copyrightDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.cancel()
            }
        }
    }
}
