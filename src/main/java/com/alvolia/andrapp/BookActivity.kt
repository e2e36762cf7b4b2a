/*
 * Shows one audiobook's detail page and ties it to the app's playback service. onCreate resolves
 * the book id from the launching intent and binds to MediaPlaybackService. When
 * mConnectionCallbacks connects, it creates the MediaControllerCompat and registers
 * mMediaControllerCompatCallback; on the first connection it calls buildActivity, whose background
 * task leads to setContent filling the views and chapter cards. Playback state changes then swap
 * chapter-card icons, found by a tag equal to the track id, and start or stop the BigPlayerSeekBar
 * runnable on mHandler. The broadcast receiver is registered in onResume and unregistered in
 * onPause, and rebuilds the page when an update names this book. Many methods share the fields
 * book, position, is_book_downloaded, play_only_downloaded_books and mMediaController, and the
 * downloaded flag is cached in the "DownloadedBooks" preferences under the book id.
 */
package com.alvolia.andrapp

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.app.adprogressbarlib.AdCircleProgress
import com.alvolia.andrapp.adapters.OtherBookVersionsAdapter
import com.alvolia.andrapp.api.BitmapProcessing
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.andrapp.audio.PlayerBuilder
import com.alvolia.andrapp.audio.SlidingUpPanelLIsten
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.database.models.TrackModel
import com.alvolia.andrapp.database.models.UserSavedPositionModel
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.BookUserRating
import com.alvolia.andrapp.objects.books.Track
import com.alvolia.andrapp.services.DownloadBookServices
import com.alvolia.andrapp.support.BookmarkSimplePlayer
import com.alvolia.andrapp.support.OnboardLerning
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.AdsManager
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.DownloadBooksInfo
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SecondsToTime
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import com.bumptech.glide.Glide
import com.github.tommykw.tagview.TagView
import com.google.android.material.appbar.AppBarLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.math.RoundingMode
import java.util.ArrayList

import jp.wasabeef.blurry.Blurry

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BookActivity : AppCompatActivity() {
    lateinit var bookContent: LinearLayout
    private lateinit var otherVersions: TextView

    @JvmField
    var book_id:Long=0
    private lateinit var userSettings: SharedPreferences
    lateinit var playerBuilder: PlayerBuilder
    lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var serviceConnection: ServiceConnection
    /**
     * Registered on every controller created in onServiceConnected and unregistered in onDestroy,
     * so one instance serves the whole life of the activity.
     */
    private lateinit var mediaControllerCallbacks: mMediaControllerCompatCallback
    @JvmField
    var userRate:BookUserRating?=null
    @JvmField
    var from_notification:Boolean=false
    /**
     * These two actions make up the filter registered in onResume; the receiver rebuilds the page
     * or refreshes indicators depending on which one arrives.
     */
    val UPDATE_BOOK_STATE="com.alvolia.andrapp.UPDATE_BOOK_STATE"
    val UPDATE_DOWNLOAD_STATE="com.alvolia.andrapp.UPDATE_DOWNLOAD_STATE"
    /**
     * Saved listening position for book_id, filled by getBookPosition; null means nothing is
     * saved, and setContent then labels the main button as "start listening".
     */
    @JvmField
    var position: UserSavedPositionModel?=null
    /**
     * Copied from BookModel.download_enable in indicatorsUpdate; only the value 1 shows the
     * "downloading" indicator, and null or any other value counts as not queued.
     */
    @JvmField
    var is_in_download_queue:Int?=0
    /**
     * Read together with BillingOps.isLiteSubs and book.for_subscribers, both in setContent for
     * the subscribers-only indicator and in playDemoBTN for the demo button.
     */
    var is_billing: Boolean = true
    private lateinit var listenFullProgress: AdCircleProgress
    private lateinit var seekBarUpdateRunner: BigPlayerSeekBar
    lateinit var demoPlayer: MediaPlayer
    var isDemoPlaying: Boolean = false
    /**
     * Lets onServiceConnected build the page only on the first connection; later reconnections
     * keep the content already shown.
     */
    private var firstContentBuild: Boolean = true
    /**
     * True while the description is expanded to wrap its content; the toggle button flips it both
     * ways, while tapping the description can only collapse it.
     */
    var openDescState:Boolean=false
    @JvmField
    var subs_id:String="free"

    /**
     * Id of the track whose chapter card last got the playing icon in statePlay; 0 means none yet,
     * so no earlier card is reset.
     */
    @JvmField
    var plaing_track_id:Int=0
    private var playerServiceBinder: MediaPlaybackService.PlayerServiceBinder? = null
    /**
     * Milliseconds counted by BigPlayerSeekBar in steps of 400 while playing; once it reaches
     * 30000 the progress ring is reloaded from the database and the counter goes back to 0.
     */
    private var listen_full_progress_upd: Int = 0
    /**
     * Loaded from the user setting in onResume; when true and the book is not downloaded, the
     * start button and every chapter play button are disabled.
     */
    private var play_only_downloaded_books: Boolean = false
    lateinit var userSavedPositionDBHelper: UserSavedPositionDBHelper
    lateinit var adsManager: AdsManager

    lateinit var longOpsProgressBar: ProgressBar
    lateinit var slidePanel: SlidingUpPanelLayout

    var book: Book? = null
    lateinit var onboardLerning: OnboardLerning
    var is_book_downloaded: Boolean = false
    @JvmField
    var bookmarksList:MaterialDialog?=null

    lateinit var userApi: UserApi
    lateinit var BooksReveiver:BroadcastReceiver
    /**
     * True while seekBarUpdateRunner is posted on mHandler; updSeek checks it so that "start"
     * posts the runner only once and "stop" removes it only when it is posted.
     */
    private var seekUpdHandlerState:Boolean=false
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread because the activity is constructed there, so the runnables it runs may touch views.
     */
    private var mHandler: Handler = Handler()
    /**
     * Collects the dialogs shown from the options menu so that onDestroy can cancel any still
     * showing, which keeps their windows from outliving the activity.
     */
    val dialogs:ArrayList<MaterialDialog> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this)
        setContentView(R.layout.activity_book)

        // adsManager is always created because onResume and onDestroy call it without any check;
        // only its setup and the banner depend on the user lacking a subscription.
        this.adsManager = AdsManager(this)
        if (!BillingOps(this).check()) {
            adsManager.init()
            adsManager.setBannerAds(R.id.appodealBannerView)
        }

        this.seekBarUpdateRunner = BigPlayerSeekBar()

        // Launches from a push notification carry book_id as a string extra along with from_type;
        // other launches carry a long. With a from_type of any other value the id stays 0 and the
        // check below sends the user to BasicActivity.
        if (intent.hasExtra("from_type")){
            if (intent.getStringExtra("from_type") == "push-notification"){
                this.book_id = intent.getStringExtra("book_id").toLong()
                // Later makes onServiceConnected send START_LAST_BOOK_PLAY and makes up-navigation
                // open BasicActivity instead of going back.
                this.from_notification = true
            }
        }

        if (!intent.hasExtra("from_type")){
            this.book_id = intent.getLongExtra("book_id", 0)
        }

        // finish() only asks the system to close the activity, so the rest of onCreate still runs
        // for this id.
        if (this.book_id <= 0){
            startActivity(Intent(this, BasicActivity::class.java))
            finish()
        }

        this.userSettings = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        this.playerBuilder = PlayerBuilder()
        this.BooksReveiver = receiver()
        // The cached flag lives in the "DownloadedBooks" preferences under the id as a string, for
        // example key "42" for book 42, and defaults to false.
        this.is_book_downloaded = this.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(book_id.toString(), false)

        this.bookContent = this.findViewById(R.id.bookContent)
        this.slidePanel = this.findViewById(R.id.sliding_layout)
        this.longOpsProgressBar = this.findViewById(R.id.longOpsBar)
        this.swipeToRefresh = this.findViewById(R.id.swipeToRefresh)

        val appbar:AppBarLayout = this.findViewById(R.id.appbarlayout)
        // The slide listener is given the app bar so it can react as the player panel is dragged.
        this.slidePanel.addPanelSlideListener(SlidingUpPanelLIsten(appbar))
        seekUpdHandlerState=false

        this.otherVersions = this.findViewById(R.id.otherVersions)
        this.swipeToRefresh.setOnRefreshListener(RefreshListener(this))

        // Content is not built here: binding is asynchronous, and the page is first built in
        // onServiceConnected once a media controller exists.
        serviceConnection = mConnectionCallbacks()
        mediaControllerCallbacks = mMediaControllerCompatCallback()

        val intent = Intent(this, MediaPlaybackService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
        // onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        this.userApi = UserApi(this)

        this.userSavedPositionDBHelper = UserSavedPositionDBHelper(this)

        setSupportActionBar(this.findViewById(R.id.toolbar))
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar!!.setDisplayShowHomeEnabled(true)

        // server_maintaince holds a time in milliseconds; while that time is still in the future,
        // an alert is shown on each creation.
        val pref = this.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        val maint = pref.getLong("server_maintaince", 0)
        if (maint > System.currentTimeMillis()){
            this.alert(getString(R.string.maintaince_snack)).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up-navigation from a push-notification launch goes to BasicActivity instead of returning
        // to the previous screen.
        if (this.from_notification){
            startActivity(Intent(this, BasicActivity::class.java))
            finish()
            return true
        }

        onBackPressed()
        finish()
        return true
    }

    /**
     * Item visibility comes from the current state: the downloaded flag, whether book is loaded
     * and the listened record. indicatorsUpdate and setContent call invalidateOptionsMenu to run
     * this again after that state changes.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.book_details_menu, menu)

        menu.findItem(R.id.download_book).isVisible = true
        menu.findItem(R.id.remove_downloaded_book).isVisible = false

        // Exactly one of download and remove is visible: download by default, swapped for remove
        // once the book is downloaded.
        if (is_book_downloaded){
            menu.findItem(R.id.download_book).isVisible = false
            menu.findItem(R.id.remove_downloaded_book).isVisible = true
        }

        if (this.book != null) {
            menu.findItem(R.id.share_book).isVisible = true
        } else {
            menu.findItem(R.id.share_book).isVisible = false
        }

        if (ListenedBooksDBHelper(this).checkListened(this.book_id)){
            menu.findItem(R.id.set_unlistened).isVisible = true
            menu.findItem(R.id.set_listened).isVisible = false
        } else {
            menu.findItem(R.id.set_unlistened).isVisible = false
            menu.findItem(R.id.set_listened).isVisible = true
        }

        // onboardLerning is created in onResume; the post delays looking up the download action
        // view until the current pass is done, when that view can exist.
        if (this::onboardLerning.isInitialized){
            Handler().post {
                onboardLerning.add("book_download_lern", this.findViewById(R.id.download_book))
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // Lite subscribers opening a subscribers-only book get an upsell dialog and return
            // early; users without a subscription get the "not available in free" dialog;
            // subscribers with a network get the size lookup in the background; otherwise a toast
            // reports no network.
            R.id.download_book -> {
                if (BillingOps(this).check() && BillingOps(this).isLiteSubs() && this.book != null && this.book!!.for_subscribers) {
                    val dialog = MaterialDialog(this)
                            .title(text=getString(R.string.download_title))
                            .message(text=getString(R.string.download_not_mess_for_ads_subs))
                            .positiveButton(R.string.profile_subscriptions) {
                                startActivity(Intent(this, SubsListActivity::class.java))
                            }
                            .negativeButton(R.string.no)
                    dialog.show()
                    this.dialogs.add(dialog)
                    return super.onOptionsItemSelected(item)
                } else {
                    if (!BillingOps(this).check()){
                        val dialog = MaterialDialog(this)
                                .title(text=getString(R.string.download_title))
                                .message(text=getString(R.string.not_available_in_free))
                                .positiveButton(R.string.profile_subscriptions) {
                                    startActivity(Intent(this, SubsListActivity::class.java))
                                }
                                .negativeButton(R.string.no)
                        dialog.show()
                        this.dialogs.add(dialog)
                    } else if(NetworkConn.isNetworkConnected(this) && BillingOps(this).check()){
                        longOpsProgressBar.visibility = View.VISIBLE
                        // BookActivityLoadBookSize runs off the main thread; the progress bar
                        // shown here is hidden again at the end of this method.
                        doAsync(task = BookActivityLoadBookSize(this))
                    } else if (!NetworkConn.isNetworkConnected(this)){
                        val text = getString(R.string.no_network)
                        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            R.id.book_complaint -> {
                val dialog = MaterialDialog(this)
                        .customView(R.layout.complaint_content, scrollable = true)
                        .negativeButton(R.string.close_text, click = DismissDialogAction)
                        .positiveButton(R.string.complaint_f_btn) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/open.php")))
                        }
                dialog.show()
                this.dialogs.add(dialog)
            }


            R.id.show_bookmarks -> {
                // Offline, a toast warns, but BookmarksAction is still started in the background.
                if (!NetworkConn.isNetworkConnected(this)){
                    val text = getString(R.string.no_network)
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                }
                doAsync(task = BookmarksAction(this))
            }

            R.id.set_listened -> {
                longOpsProgressBar.visibility = View.VISIBLE

                doAsync(task = BookActivityMarkListened(this))
            }

            R.id.set_unlistened -> {
                longOpsProgressBar.visibility = View.VISIBLE

                doAsync(task = UnsetListenedAction(this))
            }

            R.id.share_book -> {
                if (this.book != null){
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, this.book!!.url)
                    sendIntent.type = "text/plain"
                    startActivity(Intent.createChooser(sendIntent, this.resources.getString(R.string.share_title)))
                }
            }

            R.id.remove_downloaded_book -> {
                val dialog = MaterialDialog(this)
                        .message(text=String.format(this.getString(R.string.remove_download_message), (DownloadBooksInfo.sizeBookDir(this, book_id) / 1048576).toInt()))
                // The dialog is passed to RemoveDownloadAction so the action can work with the
                // same dialog that invoked it.
                dialog.positiveButton(R.string.yes, click = RemoveDownloadAction(dialog, this))
                        .negativeButton(R.string.no)
                dialog.show()
                this.dialogs.add(dialog)
            }
        }
        longOpsProgressBar.visibility = View.GONE
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hides the content, shows the spinner and reads the stored BookModel on the calling thread;
     * it may be null for a book not saved locally. The rest is left to BookActivityBuildAsync. It
     * is called on the first service connection, on new intents, on resume after a download
     * finished, from the receiver and from setContent.
     */
    fun buildActivity() {
        this.longOpsProgressBar.visibility = View.VISIBLE
        this.bookContent.visibility=View.GONE

        val bookModel: BookModel? = BooksBDHelper(this).read(book_id)
        doAsync(task = BookActivityBuildAsync(this, bookModel))
    }

    /**
     * Refreshes the listened marker and the download indicators from storage, not from cached
     * state, so it can be called after any background change.
     */
    fun indicatorsUpdate(){
        if (ListenedBooksDBHelper(this).checkListened(this.book_id)){

            this.findViewById<TextView>(R.id.listenedIndicator).visibility=View.VISIBLE
        } else {
            this.findViewById<TextView>(R.id.listenedIndicator).visibility=View.GONE
        }

        // Reread from preferences because downloads finish in a service while this screen is open.
        is_book_downloaded = getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(book_id.toString(), false)
        val bookInfo = BooksBDHelper(this).read(this.book_id)
        if (bookInfo != null){
            this.is_in_download_queue = bookInfo.download_enable
        }

        // The three checks below cover disjoint cases: downloaded, not downloaded but queued
        // (value 1), and neither, so exactly one indicator state is applied.
        if (this.is_book_downloaded){
            // Only this case rebuilds the menu, so the download item is replaced by the remove
            // item.
            invalidateOptionsMenu()
            this.findViewById<TextView>(R.id.downloadingIndicator).visibility=View.GONE
            this.findViewById<TextView>(R.id.downloadedIndicator).visibility=View.VISIBLE
        }
        if (!this.is_book_downloaded && this.is_in_download_queue != null && this.is_in_download_queue == 1){
            this.findViewById<TextView>(R.id.downloadedIndicator).visibility=View.GONE
            this.findViewById<TextView>(R.id.downloadingIndicator).visibility=View.VISIBLE
        }
        if (!this.is_book_downloaded && (this.is_in_download_queue == null || this.is_in_download_queue != 1)){
            this.findViewById<TextView>(R.id.downloadedIndicator).visibility=View.GONE
            this.findViewById<TextView>(R.id.downloadingIndicator).visibility=View.GONE
        }
    }

    /**
     * Checks the network first, then the Wi-Fi-only setting, which defaults to true; for example,
     * on mobile data with the default setting only a toast appears. The service is started only
     * when DownloadBooksInfo reports that not all books are downloaded.
     */
    fun startDownload() {
        val onlyWifi = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("only_wifi_download", true)
        if (!NetworkConn.isNetworkConnected(this)){
            val text = getString(R.string.no_network)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
            return
        }
        if (onlyWifi && !NetworkConn.isWifi(this)){
            val text = getString(R.string.only_wifi_download)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
            return
        }
        // The check whether all books are downloaded runs on a plain background thread, and the
        // service is started from that thread.
        Thread(Runnable {
            val downloadedFlag: Boolean = DownloadBooksInfo.checkIfAllBooksDownloaded(this)
            if (!downloadedFlag) {
                // From API 26 the service is started with startForegroundService; older versions
                // use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(applicationContext, DownloadBookServices::class.java))
                } else {
                    startService(Intent(applicationContext, DownloadBookServices::class.java))
                }
            }
        }).start()
    }

    /**
     * A string book_id, as sent by notifications, overrides a long one; for example the extra "17"
     * gives 17. A missing id gives 0, and the page is rebuilt for the new id.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Reading a long extra through getStringExtra returns null, so this branch is the one
        // taken for ordinary long ids.
        if (intent.getStringExtra("book_id") == null) {
            this.book_id = intent.getLongExtra("book_id", 0)
        }
        if (intent.getStringExtra("book_id") != null) {
            this.book_id = intent.getStringExtra("book_id").toLong()
        }
        this.is_book_downloaded = this.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(book_id.toString(), false)

        buildActivity()
    }

    /**
     * Any RuntimeException while resuming, for example from an unbound view, sends the user to
     * BasicActivity and closes this screen.
     */
    override fun onResume() {
        try {
            super.onResume()

            adsManager.onActivityResume()

            this.onboardLerning = OnboardLerning(this, this)
            this.playOnlyDownloadedBooks()
            this.subs_id = BillingOps(this).getSubscribeId()

            // Registered on every resume and unregistered in onPause, so broadcasts only reach the
            // screen while it is in the foreground.
            registerReceiver(this.BooksReveiver, IntentFilter().apply {
                addAction(UPDATE_BOOK_STATE)
                addAction(UPDATE_DOWNLOAD_STATE)
            })

            this.slidePanel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            this.volumeControlStream = AudioManager.STREAM_MUSIC

            // If the preference says the book is now downloaded but the field does not, a download
            // finished while the screen was away, so the page is rebuilt with the new state.
            if (!this.is_book_downloaded && this.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(book_id.toString(), false)){
                buildActivity()
            }
        } catch (e: RuntimeException){
            startActivity(Intent(this, BasicActivity::class.java))
            finish()
        }
    }

    /**
     * Tracks stored locally win; the API is asked only when the database has none for this book. A
     * null API result yields an empty list, never null.
     */
    fun getTracks(book_id: Long):ArrayList<Track>{
        val booksApi = BooksApi(this)
        val tracks = TracksDBHelper(this).readAllByBook(book_id)

        var return_tracks: ArrayList<Track> = ArrayList()
        if (tracks.size <= 0){
            return_tracks = booksApi.getTracks(book_id) ?: return_tracks
        }
        else {
            for (track: TrackModel in tracks){
                return_tracks.add(track.toDataObject())
            }
        }
        return return_tracks
    }

    fun getBookPosition(){
        this.position = userSavedPositionDBHelper.read(book_id)
    }

    /**
     * Fills every view from book and tracks and attaches all click listeners. Onboarding targets
     * are registered before the early returns, so they are added even for a book that fails to
     * load. A null book or null tracks leave the page as it was.
     */
    fun setContent(book: Book?, tracks: ArrayList<Track>?){
        val bookTitle: TextView = this.findViewById(R.id.bookActivity_book_title)
        val bookCover: ImageView = this.findViewById(R.id.bookActivity_book_cover)
        val bookTime: TextView = this.findViewById(R.id.bookActivity_time_data)
        val bookAuthor: TextView = this.findViewById(R.id.bookActivity_author_data)
        val bookReader: TextView = this.findViewById(R.id.bookActivity_reader_data)
        val bookDesc: TextView = this.findViewById(R.id.bookActivity_description)
        val bookChapters: TextView = this.findViewById(R.id.bookActivity_book_chapters)
        val bookChaptersBlock: LinearLayout = this.findViewById(R.id.BookChapters)
        val bookAddRemoveMyBooks: TextView = this.findViewById(R.id.bookActivity_add_remove_mybooks)
        val bookOpenFullDesc: Button = this.findViewById(R.id.bookActivity_open_full_desc)
        val bookStartContinueBTNList: Button = this.findViewById(R.id.bookActivity_start_continue_list)
        val onlyForSubsIndicator: TextView = this.findViewById(R.id.subs_indicator)
        val bookLeaveRate: TextView = this.findViewById(R.id.leaveRatingBtn)
        val commentsBlock: LinearLayout = this.findViewById(R.id.book_comments)
        this.listenFullProgress = this.findViewById(R.id.book_listen_progress)

        if (this::onboardLerning.isInitialized){
            this.onboardLerning.add("book_add_tmb", bookAddRemoveMyBooks)
            this.onboardLerning.add("comment_book", commentsBlock)
            this.onboardLerning.add("rate_book", bookLeaveRate)
        }

        // A book whose id is 1 only gets its title set; the rest of the page is left as it is.
        if (book != null && book.id == 1L) {
            bookTitle.text = book.title
            return
        }

        if (book == null || tracks == null)
            return

        // The cover bitmap is loaded on a background thread and blurred by Blurry with async(),
        // then set into the background block at alpha 0.35.
        doAsync(){
            val blurImageView = this@BookActivity.findViewById<ImageView>(R.id.blurBlock)
            blurImageView.alpha = 0.35F
            Blurry.with(this@BookActivity)
                    .radius(2)
                    .sampling(4)
                    .color(Color.argb(40, 255, 255, 255))
                    .async()
                    .animate(50)
                    .from(BitmapProcessing(this@BookActivity, book.cover).bitmap)
                    .into(this@BookActivity.findViewById(R.id.blurBlock))
        }

        // The rating is set only when positive, so a book with no ratings keeps the layout's
        // default stars.
        if (book.rating > 0){
            this.findViewById<RatingBar>(R.id.book_rating).rating = book.rating.toFloat()
        }

        fillGenresBlock(book)

        if (this.userRate != null){
            bookLeaveRate.text = this.getString(R.string.update_book_rating)
        }

        // The listener gets bookLeaveRate so it can work with the same view whose label was just
        // chosen from userRate.
        bookLeaveRate.setOnClickListener(RatingDialogClickListener(this, bookLeaveRate))

        this.findViewById<TextView>(R.id.book_comment_count).text = book.comments_count.toString()
        commentsBlock.setOnClickListener {
            val commentIntent = Intent(this, CommentsActivity::class.java)
            commentIntent.putExtra("book_id", this.book_id)
            commentIntent.putExtra("type", "book")
            this.startActivity(commentIntent)
        }

        this.invalidateOptionsMenu()

        // Both clauses require for_subscribers, so this reduces to a subscribers-only book for a
        // user without billing or with a lite subscription.
        if ((!this.is_billing && book.for_subscribers) ||
                (this.is_billing && BillingOps(this).isLiteSubs() && book.for_subscribers)){
            onlyForSubsIndicator.visibility=View.VISIBLE

            // A locked book found in My Books is removed locally, its download is deleted, the
            // server is told in the background, and the page is rebuilt from the new state.
            if (book.from_db){
                UserSyncProcessing(this).deleteFromMyBooks(book.id)
                DownloadBooksInfo.removeBook(this, book.id)

                doAsync {
                    userApi.delBookToMustListen(book.id)
                }
                buildActivity()
            }
        }

        // Must run before the start/continue choice below, which reads this.position.
        this.getBookPosition()

        // Both indicators are hidden first, and indicatorsUpdate then shows the one that applies.
        this.findViewById<TextView>(R.id.downloadedIndicator).visibility=View.GONE
        this.findViewById<TextView>(R.id.downloadingIndicator).visibility=View.GONE

        this.indicatorsUpdate()

        val plus18Indicator:TextView = this.findViewById(R.id.plus18Indicator)
        if (book.plus_18){
            plus18Indicator.visibility=View.VISIBLE
        } else {
            plus18Indicator.visibility=View.GONE
        }

        bookReader.setOnClickListener(ReadersClickListener(this, book))
        bookAuthor.setOnClickListener(AuthorsClickListener(this, book))

        if (book.alternatives.size == 0){
            this.otherVersions.visibility = View.GONE
        } else {
            val adapter = OtherBookVersionsAdapter(this, android.R.layout.simple_list_item_2, book.alternatives)
            this.otherVersions.visibility = View.VISIBLE
            // The click opens the alternatives through the adapter built on book.alternatives.
            this.otherVersions.setOnClickListener(BookActivityOtherVersionsClick(adapter, this, book))
        }

        // The series block needs a name longer than one character and a positive number; otherwise
        // it is hidden.
        if (book.series_name.length > 1 && book.series_num > 0.0){
            val seriesContainer = this.findViewById<LinearLayout>(R.id.book_series_block)
            seriesContainer.visibility = View.VISIBLE
            val seriesName = seriesContainer.findViewById<TextView>(R.id.book_series_name)
            seriesName.text = book.series_name
            // The fractional part of the number's string decides the format: 3.0 has "0" after the
            // dot and shows "3", while 2.5 shows "2.5".
            if (book.series_num.toString().split(".").get(1).toInt() == 0){
                val seriesNum = seriesContainer.findViewById<TextView>(R.id.book_series_num)
                seriesNum.text = book.series_num.toInt().toString()
            } else {
                val seriesNum = seriesContainer.findViewById<TextView>(R.id.book_series_num)
                seriesNum.text = book.series_num.toString()
            }

            if (this::onboardLerning.isInitialized){
                this.onboardLerning.add("series", seriesContainer.findViewById(R.id.show_all_books_in_series))
            }

            val bookSeries = seriesContainer.findViewById<Button>(R.id.show_all_books_in_series)
            bookSeries.setOnClickListener {
                val si = Intent(this, BooksSeries::class.java)
                si.putExtra("series_id", book.series_id)
                startActivity(si)
            }
        } else {
            this.findViewById<LinearLayout>(R.id.book_series_block).visibility = View.GONE
        }

        // Glide throws IllegalArgumentException when a load starts for a destroyed activity; the
        // check and the empty catch both skip the cover in that case.
        if (!this.isDestroyed){
            try {
                Glide.with(this).load(book.cover).into(bookCover)
            } catch (e: IllegalArgumentException){}
        }

        bookCover.setOnClickListener {
            val intent = Intent(this, ImageViewerActivity::class.java)
            intent.putExtra("book_id", this.book_id)
            intent.putExtra("book_title", book.title)
            startActivity(intent)
        }

        bookTime.text = SecondsToTime.secsToTime(book.duration)
        bookAuthor.text = book.author_name
        bookReader.text = book.reader_name
        bookTitle.text = book.title
        this.playDemoBTN()

        // FROM_HTML_MODE_LEGACY needs API 24; older versions use the single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bookDesc.text = Html.fromHtml(book.bio, Html.FROM_HTML_MODE_LEGACY)
        } else {
            bookDesc.text = Html.fromHtml(book.bio)
        }
        bookChapters.text = book.tracks_count.toString()
        // Only books from the local database show the red "remove" label; others keep the layout's
        // add label.
        if (book.from_db) {
            bookAddRemoveMyBooks.text = getString(R.string.remove_from_my_books)
            bookAddRemoveMyBooks.setTextColor(this.resources.getColor(R.color.remove_red))
        }

        val position: UserSavedPositionModel? = this.position

        // && binds tighter than ||, so a missing position alone means "start". Otherwise the
        // position must be at most 5 s into track number 1, which is also the first listed track;
        // with no tracks listed it counts as "continue".
        if (position == null || position.position <= 5 && position.track_id == tracks.getOrNull(0)?.id && tracks.get(0).number == 1) {
            this.findViewById<Button>(R.id.bookActivity_start_continue_list).text = getString(R.string.start_listening)
            this.listenFullProgress.visibility = View.GONE
        } else {
            this.findViewById<Button>(R.id.bookActivity_start_continue_list).text = getString(R.string.continue_listening)
            // Progress is listened seconds over total duration in percent; for example 1800 of
            // 7200 gives 25.0, and 1 of 3 gives 33.333…, which is rounded up to 33.4.
            val p = (position.listen_tracks_time.toFloat() / book.duration.toFloat() * 100)
            this.listenFullProgress.max = 100
            // A value of 100 or more is set as is; only values below 100 are rounded up to one
            // decimal place.
            if (p >= 100){
                this.listenFullProgress.progress = p.toFloat()
            }
            if (p < 100) {
                this.listenFullProgress.progress = p.toBigDecimal().setScale(1, RoundingMode.UP).toFloat()
            }
            this.listenFullProgress.visibility = View.VISIBLE
        }

        // When the setting is off, neither branch applies and the button keeps its current enabled
        // state.
        if (this.play_only_downloaded_books && !this.is_book_downloaded) {
            bookStartContinueBTNList.isEnabled = false
        }

        if (this.play_only_downloaded_books && this.is_book_downloaded) {
            bookStartContinueBTNList.isEnabled = true
        }

        // The listener gets the button and tracks so playback can start from the saved position or
        // the first track.
        bookStartContinueBTNList.setOnClickListener(PlayBookClickListener(this, book, bookStartContinueBTNList, tracks))

        bookAddRemoveMyBooks.setOnClickListener(MyBooksClickListener(this, book, bookAddRemoveMyBooks))

        // Toggles between wrap_content height and the fixed description height, swapping the
        // label, arrow icon and colour to match.
        bookOpenFullDesc.setOnClickListener {
            val layoutParams = bookDesc.layoutParams
            if (!this.openDescState) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                bookOpenFullDesc.text = getString(R.string.hide_full_book_description)
                bookOpenFullDesc.setCompoundDrawablesWithIntrinsicBounds(this.resources.getDrawable(R.drawable.ic_arrow_drop_up_red), null, null, null)
                bookOpenFullDesc.setTextColor(this.resources.getColor(R.color.remove_red))
                bookDesc.layoutParams = layoutParams
                openDescState = true
            } else {
                layoutParams.height = this.resources.getDimension(R.dimen.book_activity_description_height).toInt()
                bookOpenFullDesc.text = getString(R.string.view_full_book_description)
                bookOpenFullDesc.setCompoundDrawablesWithIntrinsicBounds(this.resources.getDrawable(R.drawable.ic_arrow_drop_down_blue), null, null, null)
                bookOpenFullDesc.setTextColor(this.resources.getColor(R.color.blue_link))
                bookDesc.layoutParams = layoutParams
                openDescState = false
            }
        }

        // Tapping the description only collapses it; expanding is left to the button.
        bookDesc.setOnClickListener {
            if (openDescState){
                val layoutParams = it.layoutParams
                layoutParams.height = this.resources.getDimension(R.dimen.book_activity_description_height).toInt()
                bookOpenFullDesc.text = getString(R.string.view_full_book_description)
                bookOpenFullDesc.setCompoundDrawablesWithIntrinsicBounds(this.resources.getDrawable(R.drawable.ic_arrow_drop_down_blue), null, null, null)
                bookOpenFullDesc.setTextColor(this.resources.getColor(R.color.blue_link))
                it.layoutParams = layoutParams
                openDescState = false
            }
        }

        // Old cards are removed first so a rebuild does not duplicate chapters; each new card is
        // tagged with its track id for the playback callbacks.
        bookChaptersBlock.removeAllViews()
        for (track in tracks) {
            val chapter: View = chapterCard(track, book)
            bookChaptersBlock.addView(chapter)
        }
    }

    /**
     * Checks the files on disk and writes the result back to the "DownloadedBooks" preferences, so
     * later reads of the cached flag agree with storage.
     */
    fun reCheckDownloadedBook(){
        this.is_book_downloaded = DownloadBooksInfo.isBookDownloaded(this, book_id)
        this.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit().putBoolean(book_id.toString(), this.is_book_downloaded).apply()
    }
    
    fun startPlayFromStartListen(startListenBtn: Button, tracks: ArrayList<Track>) {
        doAsync(task = PlayFromStartListenTask(this, tracks, startListenBtn))
    }

    /**
     * Reads the field book, not setContent's argument, so it returns early unless book has been
     * assigned. The demo button is shown under the same condition as the subscribers-only
     * indicator: for_subscribers and either no billing or a lite subscription.
     */
    private fun playDemoBTN(){
        if (this.book == null) {
            return
        }

        // By De Morgan this is "not locked": the button is hidden unless one of the two locked
        // cases holds.
        if (!(!this.is_billing && this.book!!.for_subscribers) &&
                !(this.is_billing && BillingOps(this).isLiteSubs() && this.book!!.for_subscribers)){
            this.findViewById<CircularProgressButton>(R.id.playDemoBTN).visibility = View.GONE
            return
        }

        this.findViewById<CircularProgressButton>(R.id.playDemoBTN).visibility = View.VISIBLE

        val demoBtn = this.findViewById<CircularProgressButton>(R.id.playDemoBTN)

        demoBtn.setOnClickListener(BookActivityPlayDemoClick(this, demoBtn))
    }

    /**
     * Shows the progress bar and passes setDownload and the My Books button to
     * BookActivityAddToMyBooksAsync, which does the work off the main thread.
     */
    fun addToMyBooks(setDownload: Boolean = false) {
        val bookAddRemoveMyBooks: Button = this.findViewById(R.id.bookActivity_add_remove_mybooks)

        this.longOpsProgressBar.visibility = View.VISIBLE

        doAsync(task = BookActivityAddToMyBooksAsync(this, setDownload, bookAddRemoveMyBooks))
    }

    /**
     * Inflates one chapter row and tags it with the track id as an Int, which is the key
     * statePlay, statePause, stateStop and stateChangeChapter use with findViewWithTag.
     */
    private fun chapterCard(track: Track, book: Book): View {
        val card = LayoutInflater.from(this).inflate(R.layout.chapter_card_view, null)
        card.setTag(track.id.toInt())
        val chapterListNum: TextView = card.findViewById(R.id.chapter_list_num)
        val chapterListTitle: TextView = card.findViewById(R.id.chapter_list_title)
        val chapterListDuration: TextView = card.findViewById(R.id.chapter_list_duration)
        val chapterStatusPlay: ImageButton = card.findViewById(R.id.chapter_status_play)

        val mediaController = this.mMediaController
        // Only a track that is playing right now starts with the playing icon and a disabled
        // button; a paused track shows the normal play icon.
        if (mediaController != null && mediaController.playbackState != null) {
            val stateCompat:PlaybackStateCompat = mediaController.playbackState
            if (stateCompat.state == PlaybackStateCompat.STATE_PLAYING){
                if (mediaController.metadata.getLong("track_id") == track.id){
                    chapterStatusPlay.setImageResource(R.drawable.ic_plaing_chapter)
                    chapterStatusPlay.isEnabled = false
                }
            }
        }

        chapterListNum.text = track.number.toString()
        chapterListTitle.text = track.name
        chapterListDuration.text = SecondsToTime.secsToTime(track.duration)

        // As with the main button, the play-only-downloaded setting disables chapter playback
        // until the book is downloaded, and has no effect when the setting is off.
        if (this.play_only_downloaded_books && !this.is_book_downloaded) {
            chapterStatusPlay.isEnabled = false
        }

        if (this.play_only_downloaded_books && this.is_book_downloaded) {
            chapterStatusPlay.isEnabled = true
        }

        chapterStatusPlay.setOnClickListener(BookActivityChapterCardClick(this, book, track))

        return card
    }

    /**
     * Without a connected controller nothing happens; otherwise PlayFromChapterTask starts the
     * chosen track in the background.
     */
    fun startPlayFromChapter(track: Track){
        if (this.mMediaController == null){
            return
        }
        doAsync(task = PlayFromChapterTask(this, track))
    }

    override fun onDestroy() {
        super.onDestroy()

        this.adsManager.deInit()

        // Showing dialogs are cancelled so none remain attached after the activity is gone.
        if (this.dialogs.size > 0){
            for(dialog in this.dialogs){
                if (dialog.isShowing){
                    dialog.cancel()
                }
            }
        }

        // Must come before the controller is nulled: updSeek stops the runner only while
        // mMediaController is not null.
        this.updSeek("stop")
        this.playerServiceBinder = null
        if (this.mMediaController != null){
            this.mMediaController!!.unregisterCallback(this.mediaControllerCallbacks)
            this.mMediaController = null
        }
        // Pairs with bindService in onCreate.
        this.unbindService(serviceConnection)
    }

    override fun onPause() {
        super.onPause()

        // Seek-bar updates stop while the screen is paused; the receiver unregister pairs with the
        // register in onResume.
        this.updSeek("stop")
        this.unregisterReceiver(BooksReveiver)
    }

    // CallBacks
    inner class mConnectionCallbacks : ServiceConnection {
        val activity: BookActivity = this@BookActivity
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            playerServiceBinder = service as MediaPlaybackService.PlayerServiceBinder

            if (playerServiceBinder == null) {
                return
            }

            try {
                // A RemoteException while creating the controller or sending commands leaves
                // mMediaController null, so the methods that depend on it do nothing.
                this@BookActivity.mMediaController = MediaControllerCompat(this@BookActivity, playerServiceBinder!!.mediaSessionToken)

                if (this@BookActivity.mMediaController != null) {
                    mMediaController!!.registerCallback(mediaControllerCallbacks)

                    if (mMediaController!!.playbackState != null && mMediaController!!.metadata != null && mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                        playerBuilder.actionPlay(this@BookActivity, this@BookActivity.slidePanel, this@BookActivity.mMediaController!!, false)
                    }

                    // For a paused session the service is asked to refresh the position, then the
                    // panel gets actionPlay followed by actionPause, ending in the paused state,
                    // and its seek bar is set to the session's position.
                    if (mMediaController!!.playbackState != null && mMediaController!!.metadata != null && mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                        this@BookActivity.mMediaController!!.sendCommand("UPD_POSITION", null, null)
                        playerBuilder.actionPlay(this@BookActivity, this@BookActivity.slidePanel, this@BookActivity.mMediaController!!, false)
                        playerBuilder.actionPause(this@BookActivity, this@BookActivity.slidePanel, this@BookActivity.mMediaController!!)
                        playerBuilder.updSeekBar(
                                this@BookActivity.mMediaController!!.metadata,
                                this@BookActivity.slidePanel,
                                this@BookActivity.mMediaController!!.playbackState.position
                        )
                    }

                    // A notification launch asks the service to resume the last book.
                    if (from_notification) {
                        mMediaController!!.sendCommand("START_LAST_BOOK_PLAY", null, null)
                    }

                    // Sent on every connection, so the service rereads the user settings each time
                    // this screen binds.
                    mMediaController!!.sendCommand("UPD_USER_SETTINGS", null, null)

                    if (firstContentBuild){
                        buildActivity()
                        firstContentBuild = false
                    }
                }
            } catch (e: RemoteException) {
                this@BookActivity.mMediaController = null
            }

        }

        /**
         * Clears both references; the registered callback is not removed here.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            playerServiceBinder = null
            this@BookActivity.mMediaController = null
        }
    }

    /**
     * Maps session states to the UI: playing starts seek updates and marks the chapter, while
     * stopped and paused stop the updates and reset the icon. Skipping resets the played state in
     * the player and the icon of the current track's card.
     */
    inner class mMediaControllerCompatCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            if (mMediaController == null) {
                return
            }

            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                longOpsProgressBar.visibility = View.GONE
                statePlay()
                playerBuilder.actionPlay(this@BookActivity, slidePanel, this@BookActivity.mMediaController!!)
                updSeek("start")
            }
            if (state.state == PlaybackStateCompat.STATE_STOPPED) {
                updSeek("stop")
                stateStop()
                playerBuilder.actionStop(this@BookActivity, slidePanel, this@BookActivity.mMediaController!!)
            }
            if (state.state == PlaybackStateCompat.STATE_PAUSED) {
                updSeek("stop")
                statePause()
                playerBuilder.actionPause(this@BookActivity, slidePanel, this@BookActivity.mMediaController!!)
            }
            if (state.state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT || state.state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS) {
                playerBuilder.resetPlayed()
                stateChangeChapter()
            }
        }
    }

    /**
     * Set in onServiceConnected and cleared on disconnect, on RemoteException and in onDestroy;
     * each method here that dereferences it checks for null first.
     */
    var mMediaController: MediaControllerCompat? = null
    lateinit var mMediaBrowser: MediaBrowserCompat

    /**
     * Marks the playing track's card, resets the card that was marked before and records the new
     * id; for example, moving from track 12 to 13 gives card 12 the play icon again. Any
     * RuntimeException rebuilds the whole page.
     */
    private fun statePlay() {
        longOpsProgressBar.visibility = View.GONE
        if (mMediaController == null || mMediaController!!.metadata == null) {
            return
        }
        try {
            val bookChaptersBlock: LinearLayout = findViewById(R.id.BookChapters)
            val activeTrackCard = bookChaptersBlock.findViewWithTag<CardView>(mMediaController!!.metadata.getLong("track_id").toInt())
            if (activeTrackCard != null) {
                val activeTrackPlayButton = activeTrackCard.findViewById<ImageButton>(R.id.chapter_status_play)
                activeTrackPlayButton.setImageResource(R.drawable.ic_plaing_chapter)

                if (this@BookActivity.plaing_track_id > 0) {
                    if (mMediaController!!.metadata != null) {
                        if (mMediaController!!.metadata.getLong("track_id").toInt() != this@BookActivity.plaing_track_id) {

                            // Reset the icon of the previously playing card
                            val previousTrackCard = bookChaptersBlock.findViewWithTag<CardView>(this@BookActivity.plaing_track_id)
                            if (previousTrackCard != null) {
                                val but = previousTrackCard.findViewById<ImageButton>(R.id.chapter_status_play)
                                but.setImageResource(R.drawable.ic_play_chapter)
                            }
                        }
                    }
                }
                // Recorded only when the card was found, so a track outside the list leaves the
                // previous id in place.
                this@BookActivity.plaing_track_id = mMediaController!!.metadata.getLong("track_id").toInt()
            }
        } catch (e: RuntimeException) {
            this@BookActivity.buildActivity()
        }
    }

    /**
     * Resets one chapter card to the play icon; an explicit track_id takes the place of the track
     * in the session metadata.
     */
    fun stateStop(track_id: Long? = null) {
        if (mMediaController == null || mMediaController!!.metadata == null) {
            return
        }

        val bookChaptersBlock: LinearLayout = findViewById(R.id.BookChapters)
        var trackCard: CardView? = bookChaptersBlock.findViewWithTag<CardView>(mMediaController!!.metadata.getLong("track_id").toInt())

        if (track_id != null){
            trackCard = bookChaptersBlock.findViewWithTag<CardView>(track_id.toInt())
        }

        if (trackCard != null) {
            val activeTrackPlayButton = trackCard.findViewById<ImageButton>(R.id.chapter_status_play)

            try{
                activeTrackPlayButton.setImageResource(R.drawable.ic_play_chapter)
            } catch (e: RuntimeException){
                activeTrackPlayButton.setImageResource(R.drawable.ic_play_chapter)
            }
        }
    }

    /**
     * Same lookup as statePlay, but it only restores the play icon and leaves plaing_track_id
     * unchanged.
     */
    private fun statePause() {
        if (mMediaController == null || mMediaController!!.metadata == null) {
            return
        }

        val bookChaptersBlock: LinearLayout = findViewById(R.id.BookChapters)
        val activeTrackCard = bookChaptersBlock.findViewWithTag<CardView>(mMediaController!!.metadata.getLong("track_id").toInt())
        if (activeTrackCard != null) {
            val activeTrackPlayButton = activeTrackCard.findViewById<ImageButton>(R.id.chapter_status_play)
            activeTrackPlayButton.setImageResource(R.drawable.ic_play_chapter)
        }
    }

    /**
     * The card of the track in the metadata at skip time gets the play icon back; statePlay marks
     * the new track once playback resumes.
     */
    private fun stateChangeChapter() {
        if (mMediaController == null || mMediaController!!.metadata == null) {
            return
        }

        val bookChaptersBlock: LinearLayout = findViewById(R.id.BookChapters)
        val activeTrackCard = bookChaptersBlock.findViewWithTag<CardView>(mMediaController!!.metadata.getLong("track_id").toInt())
        if (activeTrackCard != null) {
            val activeTrackPlayButton = activeTrackCard.findViewById<ImageButton>(R.id.chapter_status_play)
            activeTrackPlayButton.setImageResource(R.drawable.ic_play_chapter)
        }
    }

    /**
     * Only "start" and "stop" do anything, and only while a controller exists; any other string is
     * ignored.
     */
    private fun updSeek(command: String) {
        if (command == "start" && this.mMediaController != null && !this.seekUpdHandlerState) {
            this.mHandler.post(this.seekBarUpdateRunner)
            this.seekUpdHandlerState = true
        }

        if (command == "stop" && this.mMediaController != null && this.seekUpdHandlerState) {
            this.mHandler.removeCallbacks(this.seekBarUpdateRunner)
            this.seekUpdHandlerState = false
        }
    }

    /**
     * Runs every 400 ms on mHandler, moving the player panel's seek bar to the session position
     * and reloading the listening ring from the database every 30 s of playing.
     */
    inner class BigPlayerSeekBar() : Runnable{
        override fun run() {
            // When nothing is playing it keeps polling every 400 ms instead of stopping, so it
            // picks up again as soon as playback resumes.
            if (mMediaController == null
                    || mMediaController!!.metadata == null
                    || mMediaController!!.playbackState == null
                    || mMediaController!!.playbackState.state != PlaybackStateCompat.STATE_PLAYING){
                mHandler.postDelayed(this@BigPlayerSeekBar, 400)
                return
            }

            val updPositiion = mMediaController!!.playbackState.position
            playerBuilder.updSeekBar(
                    mMediaController!!.metadata,
                    slidePanel,
                    updPositiion
                    )

            // Refresh the listening progress roughly every 30 seconds
            if (listen_full_progress_upd / 1000 >= 30){
                listen_full_progress_upd = 0

                val position = UserSavedPositionDBHelper(this@BookActivity).read(book_id)
                if (position != null){
                    val listenedTime = position.listen_tracks_time
                    if (book != null){
                        // Same percentage rule as setContent: for example 4500 of 9000 seconds
                        // gives 50.0, and values of 100 or more are used unrounded.
                        val p = (listenedTime.toFloat() / book!!.duration.toFloat() * 100)
                        listenFullProgress.max = 100
                        if (p >= 100){
                            listenFullProgress.progress = p.toFloat()
                        }
                        if (p < 100) {
                            listenFullProgress.progress = p.toBigDecimal().setScale(1, RoundingMode.UP).toFloat()
                        }
                        listenFullProgress.visibility = View.VISIBLE
                    }
                }
            }
            listen_full_progress_upd += 400

            mHandler.postDelayed(this@BigPlayerSeekBar, 400)
        }

    }

    /**
     * Reads the setting, which defaults to false, and shows the matching notice; called in
     * onResume so a change made in settings applies when the user returns.
     */
    private fun playOnlyDownloadedBooks(){
        this.play_only_downloaded_books = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("play_only_downloaded_books", false)

        if (this.play_only_downloaded_books){
            this.findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.VISIBLE
        }

        if (!this.play_only_downloaded_books){
            this.findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.GONE
        }
    }

    inner class receiver : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null){
                return
            }

            val action = intent.action

            if (action == UPDATE_BOOK_STATE || action == UPDATE_DOWNLOAD_STATE){
                // Only updates for the book on screen trigger a rebuild. The download service
                // sends the book id with UPDATE_DOWNLOAD_STATE, which also refreshes the indicators.
                val updated_book = intent.getLongExtra("updated_book_id", 0)
                if (updated_book == book_id){
                    buildActivity()
                }
            }

            // Runs for every UPDATE_DOWNLOAD_STATE, whatever book id it carries, because it is
            // outside the id check above.
            if (action == UPDATE_DOWNLOAD_STATE){
                indicatorsUpdate()
            }
        }
    }

    /**
     * genres_ids is split on commas into tags; clearing first keeps rebuilds from duplicating
     * tags, and a value of one character or less leaves the block empty.
     */
    private fun fillGenresBlock(book: Book) {
        val genreBlock: TagView = this.findViewById(R.id.book_genres)
        genreBlock.clear()

        if (book.genres_ids.length > 1){
            genreBlock.setTags(book.genres_ids.split(","), GenreTransform())
            genreBlock.setClickListener(object : TagView.TagClickListener<String>{
                // The click passes the tag string to GenreBooks as genre_name.
                override fun onTagClick(tag: String) {
                    val openWidow = Intent(this@BookActivity, GenreBooks::class.java)
                    openWidow.putExtra("genre_name", tag)
                    startActivity(openWidow)
                }
            })
        }
    }

    /**
     * Offers two ways to play a bookmark: the positive button hands it to
     * BookActivityBookmarkPlayClick with the dialog and context, and the neutral button plays it
     * in BookmarkSimplePlayer with the current controller, which may be null, before closing the
     * dialog.
     */
    fun bookmarkClicked(context: Context, bookmark: Bookmark) {
        val dialog = MaterialDialog(context)
        dialog.message(text=getString(R.string.bookmark_goto_listening))
                .negativeButton(R.string.no)
                .positiveButton(R.string.bookmark_to_basic_player, click = BookActivityBookmarkPlayClick(dialog, this, bookmark, context))
                .neutralButton(R.string.bookmark_to_small_player) {
                    BookmarkSimplePlayer(context).run(bookmark.slug, mMediaController, true, true)
                    it.cancel()
                }
        dialog.show()
    }
}
