/*
 * Shows a book's full-size cover, loaded with Glide, under a toolbar titled with the "book_title"
 * extra. The image URL is built from the api_domain remote config value and the book id. The
 * request carries a client header that identifies the app build.
 */
package com.alvolia.andrapp

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alvolia.andrapp.support.RemoteConfigFB
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

class ImageViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        val book_id  = intent.getLongExtra("book_id",0);
        // An id of zero or less, including the default used when the extra is missing, sends the
        // user back and finishes the activity.
        if(book_id <= 0){
            this.onBackPressed()
            this.finish()
        }

        // For example, book_id 42 gives <domain>/api/v1/book/42/cover/fullsize. The fixed domain
        // is passed as the default for the config lookup.
        val url = RemoteConfigFB(this).getString("api_domain", "https://library.example") + "/api/v1/book/$book_id/cover/fullsize"
        val title = intent.getStringExtra("book_title");

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar);
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true);

        this.supportActionBar!!.setDisplayShowHomeEnabled(true)

        this.supportActionBar!!.setTitle(title)

        val imageView = findViewById<ImageView>(R.id.mBigImage)

        // The header value joins the devheader string and the installed versionName with a hyphen;
        // a versionName of 1.2 gives "<devheader>-1.2".
        val glideUrl = GlideUrl(
            url, LazyHeaders.Builder()
                .addHeader(
                    "X-Client-Alvolia", this.getString(R.string.devheader) + "-" +
                            packageManager.getPackageInfo(this.packageName, 0).versionName
                )
                .build()
        )

        // Glide loads the image asynchronously and ties the request to this activity's lifecycle.
        Glide.with(this).load(glideUrl).into(imageView)

    }

    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        this.finish()
        return true
    }

}
