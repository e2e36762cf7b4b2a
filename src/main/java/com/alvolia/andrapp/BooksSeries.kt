/*
 * Shows the books of one series whose ID arrives in the launching intent: it fetches the series on
 * a background thread, then its first page of books, and appends later pages as the list is
 * scrolled near its end. It also binds to MediaPlaybackService, wraps the service's session token
 * in a MediaControllerCompat and mirrors playback state into the sliding player panel, polling the
 * seek position every 400 ms while playing. The fields page, loading, last_page and total_books
 * drive paging, and loaded_books_list keeps loadBooksList from refetching. seekUpdHandlerState
 * keeps the seek runnable from being posted twice. onCreate must set the views and viewManager
 * before getData runs, because buildContent and the scroll listener use them.
 */
package com.alvolia.andrapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.adapters.BooksAdapter
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.api.BooksSeriesApi
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.andrapp.audio.PlayerBuilder
import com.alvolia.andrapp.audio.SlidingUpPanelLIsten
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.Books
import com.alvolia.andrapp.objects.series.SingleSeries
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.AdsManager
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.io.File

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class BooksSeries : AppCompatActivity() {

    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy.
     */
    private var playerServiceBinder: MediaPlaybackService.PlayerServiceBinder? = null
    private lateinit var adsManager: AdsManager
    /**
     * Set to true at the end of every loadBooksList call, whether online or offline. Only the
     * swipe refresh clears it, so only a refresh fetches page 1 again.
     */
    private var loaded_books_list = false
    private lateinit var mediaControllerCallbacks: mMediaControllerCompatCallback
    /**
     * A single instance is kept so that removeCallbacks in updSeek removes the same Runnable that
     * post queued.
     */
    private lateinit var seekBarUpdateRunner: BigPlayerSeekBar
    /**
     * True while seekBarUpdateRunner is queued on mHandler. updSeek checks it so that a second
     * "start" does not begin a second 400 ms loop.
     */
    private var seekUpdHandlerState = false
    private lateinit var serviceConnection: ServiceConnection
    private lateinit var slidePanel: SlidingUpPanelLayout
    private lateinit var playerBuilder: PlayerBuilder

    /**
     * Two columns in landscape and one in portrait. The scroll listener also reads item counts
     * from this same manager.
     */
    internal lateinit var viewManager:GridLayoutManager
    private lateinit var notifyTextView:TextView
    internal lateinit var swipeToRefresh:SwipeRefreshLayout
    internal lateinit var imgBasic:ImageView
    internal lateinit var longOpsBar:ProgressBar
    internal lateinit var adapter: BooksAdapter

    private var series_id:Long=0
    /**
     * True while a page request is in flight. The scroll listener starts no new request while it
     * is set.
     */
    internal var loading:Boolean = false
    /**
     * 1-based page number, sent to the API through buildBooksRequestMap.
     */
    internal var page:Int = 1
    internal var books: Array<Book>? = null
    internal var series: SingleSeries?=null
    internal var total_books:Long=0
    internal lateinit var bookRecyclerView:RecyclerView
    /**
     * last_page starts at 5 until the first response overwrites it. scrollDist adds up dy only in
     * the direction that would flip the header's visibility.
     */
    internal var last_page = 5; internal var scrollDist = 0
    /**
     * A no-argument Handler uses the looper of the thread that builds it. Here that is the main
     * thread, where the activity is created.
     */
    private var mHandler = Handler()
    /**
     * visibleMINIMUM is the number of pixels of scroll needed before the header image is hidden or
     * shown again.
     */
    internal var isVisibleBlocks = true; internal val visibleMINIMUM = 25
    internal var mMediaController: MediaControllerCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SystemAlvoliaOpts.setCrashalyticsUser(this)

        setContentView(R.layout.activity_books_series)

        longOpsBar = findViewById(R.id.longOpsBar)
        bookRecyclerView = findViewById(R.id.MainBooksRecycle)
        imgBasic = findViewById(R.id.series_image)


        adsManager = AdsManager(this)
        // Ad setup runs only when BillingOps(this).check() returns false.
        if (!BillingOps(this).check()) {
            adsManager.init()
            adsManager.setBannerAds(R.id.appodealBannerView)
            adsManager.setBetweenInterstitial()
        }

        registerForContextMenu(bookRecyclerView)

        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewManager = GridLayoutManager(this, 2)
        } else {
            viewManager = GridLayoutManager(this, 1)
        }

        swipeToRefresh = findViewById(R.id.swipeToRefresh)
        notifyTextView = findViewById(R.id.notifTextView)
        seekBarUpdateRunner = BigPlayerSeekBar()
        playerBuilder = PlayerBuilder()


        // A missing or zero series_id closes the screen. A finish() inside onCreate skips onStart
        // and onResume and goes straight to onDestroy. That is why onDestroy uses only fields set
        // above this point, plus a serviceConnection guarded by isInitialized.
        if (intent.hasExtra("series_id") == false) {
            onBackPressed()
            finish()
            return
        } else {
            series_id = intent.getLongExtra("series_id", 0)
            if (series_id == 0.toLong()) {
                onBackPressed()
                finish()
                return
            }
        }

        slidePanel = findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        val appBarLayout = findViewById<AppBarLayout>(R.id.appbarlayout)
        slidePanel.addPanelSlideListener(SlidingUpPanelLIsten(appBarLayout))
        seekUpdHandlerState = false

        // The controller callback must exist before binding, because onServiceConnected registers
        // it. That call arrives later, on the main thread.
        serviceConnection = mConnectionCallbacks()
        mediaControllerCallbacks = mMediaControllerCompatCallback()
        val playerServiceIntent = Intent(this, MediaPlaybackService::class.java)
        bindService(playerServiceIntent, serviceConnection, BIND_AUTO_CREATE)
        getData()

        // A refresh clears loaded_books_list and deletes the okhttp folder under cacheDir before
        // refetching. The series and the list are then both rebuilt through getData.
        swipeToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loaded_books_list = false
                File(cacheDir.toString() + "/okhttp").deleteRecursively()
                getData()
            }
        })


        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)

        // The !! relies on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Fetches the series off the main thread. A null result closes the screen; otherwise
     * buildContent runs on the UI thread.
     */
    private fun getData() {
        longOpsBar.visibility = View.VISIBLE

        doAsync {
            val api = BooksSeriesApi(this@BooksSeries)
            series = api.getSeries(series_id)
            uiThread {
                if (series == null) {
                    onBackPressed()
                    finish()
                } else {
                    buildContent()
                }
            }
        }


    }

    /**
     * Requires series to be non-null, which getData checks first. It sets the title, attaches
     * viewManager and shows the cover image or hides it before the list loads.
     */
    internal fun buildContent() {
        longOpsBar.visibility = View.GONE
        var elementSeries = series!!

        supportActionBar!!.title = elementSeries.name
        bookRecyclerView.setHasFixedSize(false)
        bookRecyclerView.layoutManager = viewManager

        if (elementSeries.origin_cover_uri != null) {
            imgBasic.visibility = View.VISIBLE
            // An IllegalArgumentException from the Glide load is ignored. The header then stays
            // visible, but without an image.
            try {
                Glide.with(this)
                    .load(elementSeries.origin_cover_uri)
                    .into(imgBasic)
            } catch (e:IllegalArgumentException) {}

        } else {
            imgBasic.visibility = View.GONE
        }

        loadBooksList()
    }

    /**
     * showBlocks runs first so the header is back in place even when the early return is taken.
     */
    private fun loadBooksList() {
        showBlocks()

        if (loaded_books_list) return
        page = 1
        total_books = 0
        loading = true

        // Online, the list is hidden and page 1 is requested. loaded_books_list is set to true
        // before this response arrives, so a second call while the request is pending returns
        // early.
        if (NetworkConn.isNetworkConnected(this)) {
            if (!swipeToRefresh.isRefreshing) longOpsBar.visibility = View.VISIBLE
            notifyTextView.visibility = View.GONE
            bookRecyclerView.visibility = View.GONE

            doAsync {
                val api = BooksSeriesApi(this@BooksSeries)
                val booksData = api.getSeriesBooks(series_id, buildBooksRequestMap())

                uiThread {
                    if (booksData != null) {
                        books = booksData.data
                        total_books = booksData.total
                        last_page = booksData.last_page
                        // A successful response replaces the adapter with a new one holding page
                        // 1.
                        adapter = BooksAdapter(
                            this@BooksSeries,
                            books!!,
                            {bookClicked(it) },
                            total_books
                        )

                        // The adapter is wrapped in two animation adapters. Later notify calls go
                        // to bookRecyclerView.adapter, which is the outer wrapper.
                        bookRecyclerView.adapter =
                        SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(adapter))
                        bookRecyclerView.addOnScrollListener(setRecycleScrollListener())
                        loading = false
                    }

                    // The top padding equals the header height so the first rows start below the
                    // image. For example, a 300 px header gives 300 px of padding.
                    if (imgBasic.visibility == View.VISIBLE) bookRecyclerView.setPadding(0, imgBasic.height, 0, 0)
                    bookRecyclerView.visibility = View.VISIBLE
                    longOpsBar.visibility = View.GONE
                    swipeToRefresh.isRefreshing = false
                }
            }
        } else {
            bookRecyclerView.visibility = View.GONE
            notifyTextView.text = getString(R.string.no_network)
            notifyTextView.visibility = View.VISIBLE
            longOpsBar.visibility = View.GONE
            swipeToRefresh.isRefreshing = false
        }

        loaded_books_list = true
    }

    /**
     * Sends the current page. For example, page 3 gives {"page": "3"}.
     */
    internal fun buildBooksRequestMap(): Map<String, String> {
        return mutableMapOf(
            "page" to page.toString()
        )
    }

    /**
     * Saves the first fully visible position under a key that includes the series ID. For example,
     * series 42 with row 7 at the top stores series_books_list_position_42 = 7 in AppStates. The
     * value is -1 when no row is fully visible. The cast works because GridLayoutManager extends
     * LinearLayoutManager.
     */
    internal fun bookClicked(bookData: Book) {
        val manager = bookRecyclerView.getLayoutManager() as LinearLayoutManager
        val index = manager.findFirstCompletelyVisibleItemPosition()

        getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putInt("series_books_list_position_" + series_id, index).apply()

        val intent = Intent(this, BookActivity::class.java)
        intent.putExtra("book_id", bookData.id)
        startActivity(intent)
    }

    internal fun setRecycleScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // For hiding top blocks
                if (isVisibleBlocks && scrollDist > visibleMINIMUM) {
                    hideBlocks()
                    scrollDist = 0
                    isVisibleBlocks = false
                } else if (!isVisibleBlocks && scrollDist < -visibleMINIMUM) {
                    showBlocks()
                    scrollDist = 0
                    isVisibleBlocks = true
                }

                // && binds tighter than ||, so dy counts only while scrolling down with the header
                // shown, or up with it hidden.
                if (isVisibleBlocks && dy > 0 || !isVisibleBlocks && dy < 0) {
                    scrollDist += dy
                }

                // The end is reached when the first visible position plus the number of laid-out
                // children reaches the item count. For example, first visible 14, 6 children and
                // 20 items gives 20 >= 20, so the next page is requested.
                val visibleItemCount: Int = viewManager.getChildCount()
                val totalItemCount: Int = viewManager.getItemCount()
                val pastVisibleItems: Int = viewManager.findFirstVisibleItemPosition()

                if (!loading && visibleItemCount + pastVisibleItems >= totalItemCount) {
                    // page < last_page stops paging at the last page. With page 4 and last_page 5,
                    // page 5 is fetched, and after that no more requests are made.
                    if (totalItemCount <= total_books && page < last_page) {
                        loading = true
                        // Both lambdas capture this variable. The background block writes it, and
                        // the uiThread block reads it afterwards.
                        var booksData:Books? = null
                        // page is advanced on the UI thread before the request and read by
                        // buildBooksRequestMap. If offline or the response is null, it is stepped
                        // back and loading cleared, so the next scroll asks for the same page.
                        page++
                        val nextPage = page

                        doAsync {
                            if (NetworkConn.isNetworkConnected(this@BooksSeries)) {
                                val api = BooksSeriesApi(this@BooksSeries)
                                booksData = api.getSeriesBooks(series_id, buildBooksRequestMap())
                            }

                            uiThread {
                                // A reload meanwhile has reset page, and this page belongs to the
                                // list it replaced.
                                if (page != nextPage) return@uiThread
                                // books gets a new concatenated array, and the adapter receives
                                // the same new items through addData.
                                booksData?.let {
                                    books = books!! + it.data
                                    total_books = it.total
                                    last_page = it.last_page
                                    adapter.addData(it.data)
                                    bookRecyclerView.adapter!!.notifyDataSetChanged()
                                    loading = false
                                }
                                if (booksData == null) {
                                    page--
                                    loading = false
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Position and book ID are read from the adapter. Offline, every action only shows a toast.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val book_position = adapter.getPosition()
        val book_id = adapter.getBookId()

        if (!NetworkConn.isNetworkConnected(this)) {
            var toast = Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
            toast.show()
            return super.onContextItemSelected(item)
        }

        // If either value is null, no action is taken.
        if (book_id == null || book_position == null) return super.onContextItemSelected(item)

        when (item.itemId) {
            R.id.add_book_in_my_books -> {
                // Counts rows in the local BooksBDHelper table. When check() is false and the
                // count is 3 or more, a dialog appears instead of adding the book. A count of 2
                // lets the add go ahead.
                val downloadedBooksCountInDB = BooksBDHelper(this).count()
                if (!BillingOps(this).check() && downloadedBooksCountInDB >= 3) {
                    var infoDialog = MaterialDialog(this).message(R.string.newbooks_only_for_subs)
                    infoDialog.positiveButton(R.string.profile_subscriptions, click = {
                        startActivity(Intent(this, SubsListActivity::class.java))
                    })
                    infoDialog.negativeButton(R.string.no)
                    infoDialog.show()

                    return super.onContextItemSelected(item)
                }

                longOpsBar.visibility = View.VISIBLE
                // The API call and UserSyncProcessing.addToMyBooks run in sequence on the same
                // background thread. The toast appears afterwards, because the API result is not
                // checked.
                doAsync {
                    val api = UserApi(this@BooksSeries)
                    api.addBookToMustListen(book_id)

                    val user_sync_proc = UserSyncProcessing(this@BooksSeries)
                    user_sync_proc.addToMyBooks(book_id)

                    uiThread {
                        var toast = Toast.makeText(this@BooksSeries, R.string.added_in_my_books, Toast.LENGTH_SHORT)
                        toast.show()

                        longOpsBar.visibility = View.GONE
                    }
                }
            }
            // The server call runs in the background, then the local DB and the adapter row are
            // updated on the UI thread. book_position is captured when the menu is handled, so it
            // points to the row as it was then.
            R.id.mark_book_as_listened -> {
                longOpsBar.visibility = View.VISIBLE
                doAsync {
                    val api = BooksApi(this@BooksSeries)
                    api.setBookAsListened(book_id)

                    uiThread {
                        var dbHelper = ListenedBooksDBHelper(this@BooksSeries)
                        dbHelper.setListened(book_id)

                        adapter.setBookListened(book_id)
                        bookRecyclerView.adapter!!.notifyItemChanged(book_position)
                        longOpsBar.visibility = View.GONE
                    }
                }
            }
            // Mirrors the mark case, clearing the listened state on the server, in the DB and in
            // the row.
            R.id.unmark_book_as_listened -> {
                longOpsBar.visibility = View.VISIBLE
                doAsync {
                    val api = BooksApi(this@BooksSeries)
                    api.unsetBookAsListened(book_id)

                    uiThread {
                        var dbHelper = ListenedBooksDBHelper(this@BooksSeries)
                        dbHelper.unsetListened(book_id)

                        adapter.unsetBookListened(book_id)
                        bookRecyclerView.adapter!!.notifyItemChanged(book_position)
                        longOpsBar.visibility = View.GONE
                    }
                }
            }
        }

        return super.onContextItemSelected(item)
    }

    /**
     * Builds a controller from the binder's session token and registers the callbacks. It then
     * brings the player panel in line with whatever the service is already doing.
     */
    inner class mConnectionCallbacks: ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            playerServiceBinder = service as MediaPlaybackService.PlayerServiceBinder
            if (playerServiceBinder == null) return

            try {
                mMediaController = MediaControllerCompat(this@BooksSeries, playerServiceBinder!!.mediaSessionToken)
                mMediaController?.registerCallback(mediaControllerCallbacks)

                if (mMediaController?.playbackState != null && mMediaController?.metadata != null) {
                    if (mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                        // When already playing, the panel is built in its playing form. The seek
                        // loop is started by updSeek, not here.
                        playerBuilder.actionPlay(this@BooksSeries, slidePanel, mMediaController!!, false)
                    }
                }

                if (mMediaController?.playbackState != null && mMediaController?.metadata != null) {
                    // When paused, UPD_POSITION is sent, and play then pause are applied to build
                    // the panel in its paused form. The seek bar is then set to the stored
                    // position.
                    if (mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                        mMediaController?.sendCommand("UPD_POSITION", null, null)
                        playerBuilder.actionPlay(this@BooksSeries, slidePanel, mMediaController!!, false)
                        playerBuilder.actionPause(this@BooksSeries, slidePanel, mMediaController!!)
                        playerBuilder.updSeekBar(mMediaController!!.metadata, slidePanel, mMediaController!!.playbackState.position)
                    }
                }
            } catch (e: RemoteException) {
                // With a null controller, updSeek and the state callback both do nothing.
                mMediaController = null
            }
        }

        /**
         * Clears both references. The callback is unregistered only in onDestroy.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            playerServiceBinder = null
            mMediaController = null
        }
    }

    /**
     * Maps state changes to panel actions. PLAYING starts the seek loop, while STOPPED and PAUSED
     * stop it before updating the panel. Skipping in either direction calls resetPlayed.
     */
    inner class mMediaControllerCompatCallback: MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)

            if (mMediaController == null) return

            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                playerBuilder.actionPlay(this@BooksSeries, slidePanel, mMediaController!!)
                updSeek("start")
            }
            if (state.state == PlaybackStateCompat.STATE_STOPPED) {
                updSeek("stop")
                playerBuilder.actionStop(this@BooksSeries, slidePanel, mMediaController!!)
            }
            if (state.state == PlaybackStateCompat.STATE_PAUSED) {
                updSeek("stop")
                playerBuilder.actionPause(this@BooksSeries, slidePanel, mMediaController!!)
            }

            if (state.state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS || state.state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) {
                playerBuilder.resetPlayed()
            }
        }
    }

    /**
     * Reposts itself every 400 ms whatever the state, so only removeCallbacks in updSeek ends the
     * loop. The seek bar is updated only while playing with metadata present.
     */
    inner class BigPlayerSeekBar(): Runnable {
        override fun run() {
            if (mMediaController?.playbackState != null && mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING && mMediaController!!.metadata != null) {
                playerBuilder.updSeekBar(mMediaController!!.metadata, slidePanel, mMediaController!!.playbackState.position)
            }
            mHandler.postDelayed(this, 400)
        }
    }

    /**
     * Rereads the downloaded-only setting so that a change made on another screen shows when the
     * user returns. updSeek("start") does nothing until the service has connected. Before that,
     * the loop starts from the PLAYING callback instead.
     */
    override fun onResume() {
        super.onResume()
        adsManager.onActivityResume()
        playOnlyDownloadedBooks()
        slidePanel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        volumeControlStream = AudioManager.STREAM_MUSIC
        updSeek("start")
    }

    /**
     * The callback is unregistered while the controller is still set, and the controller is
     * cleared after that.
     */
    override fun onDestroy() {
        super.onDestroy()
        adsManager.deInit()
        updSeek("stop")
        unregisterForContextMenu(bookRecyclerView)
        playerServiceBinder = null

        if (mMediaController != null) {
            mMediaController?.unregisterCallback(mediaControllerCallbacks)
            mMediaController = null
        }

        // Not bound when onCreate closed the screen before binding.
        if (::serviceConnection.isInitialized) unbindService(serviceConnection)

    }

    /**
     * Paired with onPause. The second stop is a no-op because seekUpdHandlerState is already
     * false.
     */
    override fun onStop() {
        super.onStop()
        updSeek("stop")
    }

    override fun onPause() {
        super.onPause()
        updSeek("stop")

    }

    /**
     * Accepts only the literal strings "start" and "stop", and any other string does nothing. Both
     * commands need a non-null controller.
     */
    private fun updSeek(command: String) {
        if (command == "start" && mMediaController != null && !seekUpdHandlerState) {
            mHandler.post(seekBarUpdateRunner)
            seekUpdHandlerState = true
        }
        if (command == "stop" && mMediaController != null && seekUpdHandlerState) {
            mHandler.removeCallbacks(seekBarUpdateRunner)
            seekUpdHandlerState = false
        }
    }

    /**
     * Reads play_only_downloaded_books from UserSettings, defaulting to false, and shows or hides
     * the notice to match.
     */
    private fun playOnlyDownloadedBooks() {
        val is_downloaded_books = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("play_only_downloaded_books", false)

        if (is_downloaded_books) {
            findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.VISIBLE
        }

        if (!is_downloaded_books) {
            findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.GONE
        }
    }

    /**
     * Does nothing when the header is hidden because the series has no cover. Otherwise it slides
     * the image up by its height plus 20 px, so a 300 px header moves to -320, and removes the
     * list's top padding so the rows fill the space.
     */
    internal fun hideBlocks() {
        if (imgBasic.visibility != View.VISIBLE) { return }

        imgBasic.animate().translationY(-imgBasic.height.toFloat() - 20f).setInterpolator(AccelerateInterpolator(2f))
        bookRecyclerView.setPadding(0, 0, 0, 0)
    }

    /**
     * Reverses hideBlocks: moves the image back to 0 and restores the top padding to the header
     * height.
     */
    internal fun showBlocks() {
        if (imgBasic.visibility != View.VISIBLE) { return }

        imgBasic.animate().translationY(0f).setInterpolator(DecelerateInterpolator(2f))
        bookRecyclerView.setPadding(0, imgBasic.height, 0, 0)
    }
}
