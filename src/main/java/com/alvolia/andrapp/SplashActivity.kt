/*
 * Gates app start-up behind storage permissions, then prepares local state and sends the user to
 * the first real screen. On API 23 and above, onCreate asks for read and write external storage,
 * and any denial closes the task; below API 23, loadApp runs at once. loadApp migrates the
 * database, picks a splash layout and registers the referrer receiver, then calls openSiteLink and
 * launch in that order. launch clears the cache when the version code changes and checks the
 * stored JWT; when online, it verifies the token and billing on background threads before choosing
 * Login, Basic, Book or News. The AppCache preferences hold the saved version code, the token and
 * the database version that these steps read and write.
 */
package com.alvolia.andrapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.os.Build
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.appodeal.ads.Appodeal
import com.auth0.android.jwt.JWT
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.ops.DBContract
import com.alvolia.andrapp.database.ops.DBUpdates
import com.alvolia.andrapp.receivers.UtmReferersReceiver
import com.alvolia.andrapp.support.RemoteConfigFB
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import net.danlew.android.joda.JodaTimeAndroid
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

class SplashActivity : AppCompatActivity() {
    /**
     * Assigned only inside loadApp, so it stays uninitialised when permissions are refused.
     */
    private lateinit var utmReceiver : UtmReferersReceiver
    /**
     * Set only after registerReceiver returns; onDestroy reads it because loadApp may never run,
     * and unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private var utmReceiverState = false
    /**
     * Second-precision pattern that specialSplash uses to drop milliseconds from the current time.
     */
    val fmt : DateTimeFormatter = DateTimeFormat.forPattern( "yyyy-MM-dd HH:mm:ss" )

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        SystemAlvoliaOpts.setCrashalyticsUser(this)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val permissions = ArrayList<String>()
            // The empty array only gives toArray its element type; toArray allocates a new array
            // of the right size.
            var needCodes : Array<String> = arrayOf()

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (!permissions.isEmpty()) {
                // The request code must match the one checked in onRequestPermissionsResult, or
                // the result path closes the task.
                ActivityCompat.requestPermissions(this, permissions.toArray(needCodes), 3399)
            } else {
                loadApp()
            }
        } else {
            loadApp()
        }
    }

    /**
     * Every requested permission must be granted before loadApp runs; an empty grantResults array
     * or a different request code also closes the task.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 3399) {
            val size = grantResults.size
            grantResults.let {
                if (size != 0) {
                    for (i in 0 until size) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            //exit
                            finishAndRemoveTask()
                            return
                        }
                    }
                    //grant
                    loadApp()
                } else {
                    //exit
                    finishAndRemoveTask()
                }
            }
        } else {
            //exit
            finishAndRemoveTask()
        }
    }

    /**
     * Order matters: the database is migrated before anything reads it, and openSiteLink runs
     * before launch so that a deep link which calls finish() makes launch's isFinishing guard skip
     * the normal start.
     */
    private fun loadApp(){
        runDbUpdates()
        // Runs on a background thread, so the splash is not held up by the remote config call.
        doAsync { RemoteConfigFB(this@SplashActivity).updateDefaults() }
        /* ----- SPLASH ----- */
        specialSplash()

        //init joda time
        JodaTimeAndroid.init(this);

        //init utm receiver
        utmReceiver = UtmReferersReceiver()
        val filter = IntentFilter()
        filter.addAction("com.android.vending.INSTALL_REFERRER");
        // Registered only at runtime for the referrer broadcast; onDestroy unregisters it.
        registerReceiver(utmReceiver, filter)
        utmReceiverState = true
        // Resets the book sort state to 1 on every app start, on a background thread.
        doAsync { getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).edit().putInt("sort_state", 1).apply() }

        openSiteLink()
        launch()
    }
    /**
     * Chooses the splash layout from the current time in whole seconds since the epoch.
     */
    private fun specialSplash(){
        val currTime = DateTime.now()
        // Formatting to the second-precision pattern and parsing back truncates milliseconds, so
        // the timestamp below is a whole number of seconds in the device's default zone.
        val dt : DateTime = fmt.parseDateTime(currTime.toString(fmt))
        val timestamp : Long = dt.millis/1000
        // The first window picks the black_friday layout. Any other time up to the second bound
        // picks new_year_splash, including times before the first window. Later times get the
        // default layout with its animation.
        if (timestamp >= 1542920400 && timestamp <= 1543006799){
            //black friday
            setContentView(R.layout.black_friday)
        } else if(timestamp <= 1547506800){
            //new year period
            setContentView(R.layout.new_year_splash)
        } else {
            //common period
            setContentView(R.layout.activity_splash)
            val logoView = findViewById<LinearLayout>(R.id.splash_logo)
            val animation = AnimationUtils.loadAnimation(this, R.anim.splashanimate)
            logoView.startAnimation(animation)
        }
    }

    /**
     * Cleans the cache on version change, validates the stored token, then decides the next
     * screen; does nothing if openSiteLink already finished the activity.
     */
    private fun launch(){
            if(! this.isFinishing){
                //clean old cache
                val appVsave = getSharedPreferences("AppCache", Context.MODE_PRIVATE).getLong("appVsave", 0)
                var appV : Long = 0
                // API 28 and above expose longVersionCode; older releases only have the int
                // versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val pInfo = this.packageManager.getPackageInfo(packageName, 0)
                    appV = pInfo.longVersionCode
                } else {
                    val pInfo = this.packageManager.getPackageInfo(packageName, 0)
                    appV = pInfo.versionCode.toLong()
                }
                // Example: saved 41 and installed 42, so the cache directory is deleted and 42
                // stored; on the next start both are 42 and the step is skipped.
                if(appVsave != appV){
                    val cache_file = File(this.cacheDir.toString())
                    if(cache_file.exists()) cache_file.deleteRecursively()
                    getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putLong("appVsave", appV).apply()
                }
                //check JWT
                val jwt = getSharedPreferences("AppCache", Context.MODE_PRIVATE).getString("jwt", "")!!
                // A missing or very short token is treated as no session and sends the user to
                // login.
                if(jwt.length < 5) {
                    startActivity(Intent(this, LoginActivity::class.java))
                    this.finish()
                    return
                }else {
                    try {
                        if (jwt.length > 5) {
                            // JWT() decodes the token, and isExpired takes a leeway in seconds. A
                            // token that cannot be decoded throws a RuntimeException, caught
                            // below, which also leads to login.
                            if(JWT(jwt).isExpired(2505600)){ //check with 29 days gap for safety
                                startActivity(Intent(this, LoginActivity::class.java))
                                this.finish()
                                return
                            }
                        }
                    } catch (e: RuntimeException) {
                        startActivity(Intent(this, LoginActivity::class.java))
                        this.finish()
                        return
                    } catch (e: StackOverflowError) {
                    } catch (e: ExecutionException) {
                    }
                }
                //check connection
                if (NetworkConn.isNetworkConnected(this)) {
                    //check subscription
                    val billingOps = BillingOps(this)
                    // Ads are set up only when the billing check reports no active subscription.
                    if(! billingOps.check()){
                        //Init Appodeal
                        Appodeal.initialize(this, getString(R.string.appodeal_key), 512, true)
                        Appodeal.cache(this, 512, 5)
                    }
                    // Written by the background task and read in its uiThread block, which runs
                    // after that write.
                    var loaded = false
                    // A failure on the background threads never reaches the catches below, so it
                    // takes their offline path here.
                    val goOffline: (Throwable) -> Unit = {
                        runOnUiThread {
                            doAsync {
                                BillingOps(this@SplashActivity).fullCheck()
                                UserSyncProcessing(this@SplashActivity).sync()
                            }
                            startActivity(Intent(this@SplashActivity, BasicActivity::class.java))
                            this@SplashActivity.finish()
                        }
                    }
                    try {
                        doAsync(goOffline) {
                            // Server-side token check; its result picks between the online path
                            // and the local token re-check below.
                            loaded = UserApi(this@SplashActivity).checkToken()
                            uiThread {
                                // Token accepted: user sync runs independently, while routing
                                // waits for fullCheck to finish; a fullCheck failure takes the
                                // offline path through the same handler.
                                if (loaded) {
                                    doAsync {
                                        UserSyncProcessing(this@SplashActivity).sync()
                                    }
                                    doAsync(goOffline) {
                                        BillingOps(this@SplashActivity).fullCheck()
                                        uiThread {
                                            // With news_id but no book_id, NewsActivity is started
                                            // instead of BasicActivity.
                                            if (this@SplashActivity.intent.hasExtra("book_id")) {
                                                val intent = Intent(this@SplashActivity, BookActivity::class.java)
                                                // The id arrives as a string extra and is converted
                                                // to Long for BookActivity; a non-numeric value
                                                // throws here.
                                                val book_id = this@SplashActivity.intent.getStringExtra("book_id")!!
                                                intent.putExtra("book_id", book_id.toLong())
                                                startActivity(intent)
                                                finish()
                                            }
                                            if (this@SplashActivity.intent.hasExtra("news_id")) {
                                                val intent = Intent(this@SplashActivity, NewsActivity::class.java)
                                                val news_id = this@SplashActivity.intent.getStringExtra("news_id")
                                                intent.putExtra("news_id", news_id)
                                                startActivity(intent)
                                                finish()
                                            }
                                            // BasicActivity is the default only when neither extra
                                            // is present.
                                            if (!this@SplashActivity.intent.hasExtra("book_id") && !this@SplashActivity.intent.hasExtra("news_id")) {
                                                val intent = Intent(this@SplashActivity, BasicActivity::class.java)
                                                startActivity(intent)
                                                finish()
                                            }
                                        }
                                    }
                                } else {
                                    // Server rejected or could not confirm the token: the stored
                                    // copy is checked locally, and only a missing, undecodable or
                                    // expired one leads to login; otherwise the app opens
                                    // BasicActivity.
                                    val jwt = getSharedPreferences("AppCache", Context.MODE_PRIVATE).getString("jwt", "")!!
                                    if(jwt.length < 5) {
                                        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                                        this@SplashActivity.finish()
                                        return@uiThread
                                    }
                                    try {
                                        if (JWT(jwt).isExpired(2505600)) { //check with 29 days gap for safety
                                            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                                            this@SplashActivity.finish()
                                            return@uiThread
                                        }
                                    } catch (e: RuntimeException) {
                                        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                                        this@SplashActivity.finish()
                                        return@uiThread
                                    } catch (e: StackOverflowError) {
                                        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                                        this@SplashActivity.finish()
                                        return@uiThread
                                    } catch (e: ExecutionException) {
                                        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                                        this@SplashActivity.finish()
                                        return@uiThread
                                    }
                                    val intent = Intent(this@SplashActivity, BasicActivity::class.java)
                                    startActivity(intent)
                                    this@SplashActivity.finish()
                                }
                            }
                        }
                    } catch (e: RuntimeException) {
                        //go to offline mode
                        doAsync {
                            BillingOps(this@SplashActivity).fullCheck()
                            UserSyncProcessing(this@SplashActivity).sync()
                        }
                        val intent = Intent(this, BasicActivity::class.java)
                        startActivity(intent)
                        this.finish()
                    } catch (e: TimeoutException) {
                        //go to offline mode
                        doAsync {
                            BillingOps(this@SplashActivity).fullCheck()
                            UserSyncProcessing(this@SplashActivity).sync()
                        }
                        val intent = Intent(this, BasicActivity::class.java)
                        startActivity(intent)
                        this.finish()
                    } catch (e: ExecutionException) {
                        val intent = Intent(this, LoginActivity::class.java)
                        startActivity(intent)
                        this.finish()
                    } catch (e: StackOverflowError) {
                        val intent = Intent(this, LoginActivity::class.java)
                        startActivity(intent)
                        this.finish()
                    }
                } else {
                    //go to offline mode
                    val intent = Intent(this, BasicActivity::class.java)
                    startActivity(intent)
                    this.finish()
                }
            }
    }
    /**
     * When a new intent reaches this running activity, a book_id extra opens that book; other
     * extras are ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if(intent.hasExtra("book_id")){
            val bookIntent = Intent(this, BookActivity::class.java)
            val book_id = intent.getStringExtra("book_id")!!
            bookIntent.putExtra("book_id", book_id.toLong())
            startActivity(bookIntent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag guards against loadApp never having run, for example after a permission denial.
        if(utmReceiverState) unregisterReceiver(utmReceiver)
    }

    /**
     * Maps a website link in the launching intent to the matching screen and finishes this
     * activity; non-matching links leave launch to run as usual.
     */
    private fun openSiteLink() {
        if(this.intent != null){
            if(this.intent.action != null){
                if(this.intent.data != null){
                    if(this.intent.data.toString().contains("/book/")){
                        // Example: a path ending in book/123--some-title has last segment
                        // 123--some-title; splitting on -- gives 123, so BookActivity opens with
                        // id 123. A trailing slash leaves an empty last segment and no number.
                        val url = this.intent.data.toString().split("/")
                        try {
                            val book_id = url[url.size - 1].split("--")[0].toLong()
                            val intent = Intent(this, BookActivity::class.java)
                            intent.putExtra("book_id", book_id)
                            startActivity(intent)
                            finish()
                        }catch (e : NumberFormatException){
                            // An id that is not a number leaves the link unopened, and launch()
                            // starts the app as usual.
                            val book_id = url[url.size - 1].split("--")[0].toLongOrNull() ?: return
                            val intent = Intent(this, BookActivity::class.java)
                            intent.putExtra("book_id", book_id)
                            startActivity(intent)
                            finish()
                        }
                    }
                    // Same id parsing as books; the type extra tells AuthorOrReaderActivity to
                    // show an author.
                    if(this.intent.data.toString().contains("/author/")){
                        val url = this.intent.data.toString().split("/")
                        try {
                            val author_id = url[url.size - 1].split("--")[0].toLong()
                            val intent = Intent(this, AuthorOrReaderActivity::class.java)
                            intent.putExtra("type", "author")
                            intent.putExtra("id", author_id)
                            startActivity(intent)
                            finish()
                        }catch (e : NumberFormatException){
                            // An id that is not a number leaves the link unopened, and launch()
                            // starts the app as usual.
                            val author_id = url[url.size - 1].split("--")[0].toLongOrNull() ?: return
                            val intent = Intent(this, AuthorOrReaderActivity::class.java)
                            intent.putExtra("type", "author")
                            intent.putExtra("id", author_id)
                            startActivity(intent)
                            finish()
                        }
                    }
                    // Same parsing with the type extra set to reader.
                    if(this.intent.data.toString().contains("/reader/")){
                        val url = this.intent.data.toString().split("/")
                        try {
                            val reader_id = url[url.size - 1].split("--")[0].toLong()
                            val intent = Intent(this, AuthorOrReaderActivity::class.java)
                            intent.putExtra("type", "reader")
                            intent.putExtra("id", reader_id)
                            startActivity(intent)
                            finish()
                        }catch (e : NumberFormatException){
                            // An id that is not a number leaves the link unopened, and launch()
                            // starts the app as usual.
                            val reader_id = url[url.size - 1].split("--")[0].toLongOrNull() ?: return
                            val intent = Intent(this, AuthorOrReaderActivity::class.java)
                            intent.putExtra("type", "reader")
                            intent.putExtra("id", reader_id)
                            startActivity(intent)
                            finish()
                        }
                    }
                    // A path containing books/series does not contain book/, so it never also
                    // matches the book branch.
                    if(this.intent.data.toString().contains("/books/series/")){
                        val url = this.intent.data.toString().split("/")
                        try{
                            val series_id = url[url.size - 1].split("--")[0].toLong()
                            val intent = Intent(this, BooksSeries::class.java)
                            intent.putExtra("series_id", series_id)
                            startActivity(intent)
                            finish()
                        }catch (e: NumberFormatException) {
                            // An id that is not a number leaves the link unopened, and launch()
                            // starts the app as usual.
                            val series_id = url[url.size - 1].split("--")[0].toLongOrNull() ?: return
                            val intent = Intent(this, BooksSeries::class.java)
                            intent.putExtra("series_id", series_id)
                            startActivity(intent)
                            finish()
                        }
                    }
                    if(this.intent.data.toString().contains("/bookmarks/")){
                        val url = this.intent.data.toString().split("/")
                        // The whole last segment is passed as the slug, with no split on --.
                        val slug = url[url.size - 1]
                        // The allow_bkm_player flag is cleared before the bookmark screen opens.
                        getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().remove("allow_bkm_player").apply()
                        val intent = Intent(this, BasicActivity::class.java)
                        intent.putExtra("open_bookmark", true)
                        intent.putExtra("bookmark_slug", slug)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }

    }

    /**
     * Brings the local database from the stored version DBV up to DBContract.DB_VERSION through
     * DBUpdates.
     */
    private fun runDbUpdates() {
        // 0 means no version has been recorded yet.
        val DBV = getSharedPreferences("AppCache", Context.MODE_PRIVATE).getInt("DBV", 0)
        val expectedDBV = DBContract.DB_VERSION
        val db = JWTDBHelper(this).getWritableDatabase()
        try {
            DBUpdates.run(this, db, DBV, expectedDBV)
        } catch (e: SQLiteException) {
            //update version if column already exsits
            if (e.message != null && e.message!!.contains("duplicate column name")) {
                // A duplicate-column error is taken to mean the schema change is already applied,
                // so the expected version is recorded.
                this.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putInt("DBV", expectedDBV).apply()
            }
        } catch (e: RuntimeException) {
        } catch (e: ExecutionException) {
        } finally {
            // With no recorded version, the expected version is stored whatever the migration
            // outcome, so later starts run DBUpdates from that version.
            if (DBV == 0) {
                getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putInt("DBV", expectedDBV).apply()
            }
            // In finally, so the database handle is closed on success and on every caught failure.
            db.close()
        }
    }
}
