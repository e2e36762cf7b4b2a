/*
 * Shows one news item whose id comes in the "news_id" extra. The item is fetched through SystemApi
 * on a background thread, then its title goes into a TextView and its HTML content into a WebView
 * on the UI thread. A failed lookup and the Up button both open BasicActivity and close this
 * screen.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alvolia.andrapp.api.SystemApi
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NewsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this)
        setContentView(R.layout.activity_news)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        if (!intent.hasExtra("news_id")) {
            startActivity(Intent(this, BasicActivity::class.java))
            finish()
        }

        val newsId = intent.getStringExtra("news_id")
        // The network fetch runs off the main thread, and views are touched only inside the
        // uiThread block.
        doAsync {
            val systemApi = SystemApi(this@NewsActivity)
            val news = systemApi.getNewsData(newsId)
            uiThread {
                // Return to the main screen if the news could not be shown
                try {
                    // If getNewsData returns null, the !! here throws NullPointerException, and
                    // the catch below handles it.
                    findViewById<TextView>(R.id.newsTitle).text = news!!["title"]

                    val web = findViewById<WebView>(R.id.newsContent)
                    // The content string is loaded as HTML, and the WebView background is then set
                    // to colorMain.
                    web.loadData(news["content"], "text/html", null)
                    web.setBackgroundColor(web.resources.getColor(R.color.colorMain))
                } catch (e: NullPointerException) {
                    startActivity(Intent(this@NewsActivity, BasicActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * Up does not pop the back stack. It starts BasicActivity again and finishes this screen, as a
     * failed load does.
     */
    override fun onSupportNavigateUp(): Boolean {
        startActivity(Intent(this, BasicActivity::class.java))
        finish()
        return true
    }
}
