/*
 * Shows the books of one genre, named by the "genre_name" intent extra, as a paged grid with a
 * collapsing cover image and a mini player in a sliding panel. onCreate checks the name and binds
 * to MediaPlaybackService, then getData resolves the genre and buildContent calls loadBooksList
 * for the first page. A scroll listener fetches later pages and hides or shows the cover. Player
 * views follow a MediaControllerCompat built from the service binder, and a runnable posted every
 * 400 ms moves the seek bar only while playback is running and the activity is in the foreground.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.adapters.BooksAdapter
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.api.GenresApi
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.andrapp.audio.PlayerBuilder
import com.alvolia.andrapp.audio.SlidingUpPanelLIsten
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.GenresDBHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.objects.books.Books
import com.alvolia.andrapp.objects.genres.Genre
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

class GenreBooks : AppCompatActivity(){

    /**
     * page is the last page requested. last_page starts at 5 until the first response replaces it
     * with the server's value.
     */
    var page: Int = 1
    var last_page: Int = 5
    /**
     * Taken from the server response. The scroll listener stops paging once the adapter holds more
     * items than this.
     */
    var total_books: Long = 0
    /**
     * Accumulates scroll only in the direction that would toggle the cover, and is reset to 0
     * after each toggle.
     */
    var scrollDist = 0
    /**
     * True while a page request is in flight, so scroll events do not start a second one.
     */
    var loading = false
    var books: Array<Book>? = null
    var genre: Genre? = null
    var genre_name: String = ""
    /**
     * Makes loadBooksList fetch only once. Swipe-to-refresh clears it to force a reload.
     */
    private var loaded_books_list = false
    lateinit var longOpsBar: ProgressBar
    lateinit var swipeToRefresh: SwipeRefreshLayout
    lateinit var bookRecyclerView: RecyclerView
    lateinit var viewManager: GridLayoutManager
    lateinit var adapter: BooksAdapter
    lateinit var imgBasic: ImageView

    /**
     * Created on the main thread during construction, so BigPlayerSeekBar runs on the UI looper.
     */
    private var mHandler: Handler = Handler()
    private lateinit var seekBarUpdateRunner: BigPlayerSeekBar
    private lateinit var slidePanel: SlidingUpPanelLayout
    private lateinit var playerBuilder: PlayerBuilder
    private lateinit var notifyTextView: TextView
    var mMediaController: MediaControllerCompat? = null
    private lateinit var mediaControllerCallbacks: mMediaControllerCompatCallback
    /**
     * True while seekBarUpdateRunner is posted. It stops a second post, which would double the
     * refresh rate.
     */
    private var seekUpdHandlerState = false
    private var playerServiceBinder: MediaPlaybackService.PlayerServiceBinder? = null
    private lateinit var serviceConnection: ServiceConnection
    private lateinit var adsManager: AdsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this)
        setContentView(R.layout.activity_genre_books)

        longOpsBar = findViewById(R.id.longOpsBar)
        bookRecyclerView = findViewById(R.id.MainBooksRecycle)
        imgBasic = findViewById(R.id.genre_image)

        adsManager = AdsManager(this)
        val billingOps = BillingOps(this)
        // Banner and interstitial ads are set up only when billingOps.check() returns false.
        if (!billingOps.check()) {
            adsManager.init()
            adsManager.setBannerAds(R.id.appodealBannerView)
            adsManager.setBetweenInterstitial()
        }

        registerForContextMenu(bookRecyclerView)

        // Two columns in landscape and one in portrait. The manager is attached to the list later,
        // in buildContent.
        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            viewManager = GridLayoutManager(this, 2)
        } else {
            viewManager = GridLayoutManager(this, 1)
        }

        swipeToRefresh = findViewById(R.id.swipeToRefresh)
        notifyTextView = findViewById(R.id.notifTextView)
        seekBarUpdateRunner = BigPlayerSeekBar()
        playerBuilder = PlayerBuilder()

        // Closing here returns before the service is bound, so serviceConnection stays
        // uninitialized; onDestroy checks for that.
        if(!intent.hasExtra("genre_name")){
            onBackPressed()
            finish()
            return
        }
        genre_name = intent.getStringExtra("genre_name")!!
        // Names of length 0 or 1 are rejected the same way.
        if(genre_name.length <=1 ){
            onBackPressed()
            finish()
            return
        }

        slidePanel = findViewById(R.id.sliding_layout)
        val appbar: AppBarLayout = findViewById(R.id.appbarlayout)
        slidePanel.addPanelSlideListener(SlidingUpPanelLIsten(appbar))
        seekUpdHandlerState = false

        serviceConnection = mConnectionCallbacks()
        mediaControllerCallbacks = mMediaControllerCompatCallback()

        //Привязка
        val intent = Intent(this, MediaPlaybackService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running. mMediaController exists only
        // after onServiceConnected, so player calls made before that do nothing.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        getData()

        // Refreshing clears the load flag and deletes the okhttp directory in the app cache.
        // getData then resolves the genre again before the list reloads.
        swipeToRefresh.setOnRefreshListener {
            loaded_books_list = false
            val dir = File(this.cacheDir.toString() + "/okhttp")
            dir.deleteRecursively()
            getData()
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        // The !! relies on the toolbar set as the action bar on the line above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**Часть SupportActionBar **/
    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        adsManager.onActivityResume()
        // Read on every resume, so a setting changed elsewhere shows when the user returns.
        playOnlyDownloadedBooks()
        slidePanel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED

        // Hardware volume keys adjust the music stream while this screen is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC
        updSeek("start")
    }

    /**
     * Looks up the genre id by name in the local database, then fetches the full genre from
     * GenresApi on a background thread. If the name is not found, genre keeps its previous value;
     * on the first load that is null, so the activity closes.
     */
    private fun getData() {
        longOpsBar.visibility = View.VISIBLE
        doAsync {
            val genreIdDb = GenresDBHelper(this@GenreBooks).readByName(genre_name)
            if(genreIdDb != null) {
                val genreApi = GenresApi(this@GenreBooks)
                genre = genreApi.get(genreIdDb.id)
            }
            uiThread {
                if(genre == null){
                    onBackPressed()
                    finish()
                    return@uiThread
                }
                buildContent()
            }
        }
    }



    /**
     * Requires genre to be non-null; getData calls it only after checking that.
     */
    fun buildContent() {
        longOpsBar.visibility = View.GONE
        supportActionBar!!.title = genre!!.name
        bookRecyclerView.setHasFixedSize(false)
        bookRecyclerView.layoutManager = viewManager

        // Visibility depends on cover, but the image loaded is origin_cover_uri. An
        // IllegalArgumentException from Glide is ignored, leaving the view empty.
        if(genre!!.cover != null){
            imgBasic.visibility = View.VISIBLE
            try {  Glide.with(this)
                    .load(genre!!.origin_cover_uri).into(imgBasic) }
            catch (e : IllegalArgumentException) {}
        } else {
            // This is the same view as imgBasic.
            findViewById<ImageView>(R.id.genre_image).visibility = View.GONE
        }

        loadBooksList()
    }

    /** Найти и отобразить список книг **/
    private fun loadBooksList() {
        // Resets the cover and list padding on every call, even when the list is already loaded.
        showBlocks()
        if (!loaded_books_list) {
            page = 1
            total_books = 0
            // Paging state goes back to page 1 before the first request, so buildBooksRequestMap
            // asks for page 1.
            loading = true

            if (NetworkConn.isNetworkConnected(this)) {
                // The progress bar is not shown during pull-to-refresh, which already shows its
                // own spinner.
                if (!swipeToRefresh.isRefreshing) { longOpsBar.visibility = View.VISIBLE }
                notifyTextView.visibility = View.GONE
                bookRecyclerView.visibility = View.GONE

                doAsync {
                    val books_data = BooksApi(this@GenreBooks).getBooks(buildBooksRequestMap())
                    uiThread {
                        // On a null response no new adapter is set and loading stays true; the
                        // list is shown again with whatever adapter it had.
                        if (books_data !== null) {
                            books = books_data.data
                            total_books = books_data.total
                            last_page = books_data.last_page
                            adapter = BooksAdapter(this@GenreBooks, books!!, {book -> bookClicked(book) }, total_books)
                            bookRecyclerView.adapter = SlideInBottomAnimationAdapter(AlphaInAnimationAdapter(adapter))
                            bookRecyclerView.addOnScrollListener(setRecycleScrollListener())
                            loading = false
                        }

                        // Top padding equal to the cover height keeps the first item from sitting
                        // under the image.
                        if(imgBasic.visibility == View.VISIBLE){
                            bookRecyclerView.setPadding(0,imgBasic.height,0,0)
                        }

                        bookRecyclerView.visibility = View.VISIBLE
                        longOpsBar.visibility = View.GONE
                        swipeToRefresh.isRefreshing = false
                    }
                }

            } else {
                bookRecyclerView.visibility = View.GONE
                notifyTextView.setText(R.string.no_network)
                notifyTextView.visibility = View.VISIBLE
                longOpsBar.visibility = View.GONE
                swipeToRefresh.isRefreshing = false
            }

            // Set even when offline, so later calls do nothing until swipe-to-refresh clears it.
            loaded_books_list = true
        }
    }

    /**
     * Reads page and genre when called, including from background threads. For page 3 of genre 7
     * it gives page=3, genres=7, with newest books first by created_at.
     */
    internal fun buildBooksRequestMap() = mutableMapOf(
            "page" to page.toString(),
            "genres" to genre!!.id.toString(),
            "sort_by" to "created_at",
            "sort" to "DESC"
    )

    /** Запомнить позицию списка и открыть книгу **/
    fun bookClicked(book: Book) {
        // GridLayoutManager extends LinearLayoutManager, so the cast holds. The value is -1 when
        // no item is fully visible.
        val layoutManager: LinearLayoutManager = bookRecyclerView.layoutManager as LinearLayoutManager
        val firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()

        val editor = getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit()
        // Stored per genre, for example key "genre_books_list_position_7" with value 12.
        editor.putInt("genre_books_list_position_" + genre!!.id, firstCompletelyVisibleItemPosition).apply()

        val intent = Intent(this@GenreBooks, BookActivity::class.java)
        intent.putExtra("book_id", book.id)
        startActivity(intent)
    }

    /**
     * Drives two things: the cover toggles by accumulated scroll distance, and the next page loads
     * when the end is reached.
     */
    internal fun setRecycleScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The threshold is checked before the current dy is added. With the cover shown,
                // dy of 10, 10 and 10 gives 30; the next event sees 30 > 25 and hides it.
                if  (isVisibleBlocks && scrollDist > visibleMINIMUM) {
                    hideBlocks()
                    scrollDist = 0
                    isVisibleBlocks = false
                } else if (!isVisibleBlocks && scrollDist < -visibleMINIMUM) {
                    showBlocks()
                    scrollDist = 0
                    isVisibleBlocks = true
                }

                // Movement against the pending toggle is not subtracted; it is simply ignored.
                if ((isVisibleBlocks && dy > 0) || (!isVisibleBlocks && dy < 0)) {
                    scrollDist += dy
                }

                val childCount = viewManager.childCount
                val itemCount = viewManager.itemCount
                val firstVisible = viewManager.findFirstVisibleItemPosition()

                // Loads the next page once the last item is on screen. Example: 3 children shown
                // from position 17 with 20 items gives 20 >= 20. The loading flag blocks repeat
                // requests, and it is cleared when a page arrives or the request fails.
                if (!loading && (childCount + firstVisible >= itemCount) && (itemCount <= total_books) && (page < last_page)) {
                    loading = true
                    // Written on the background thread and read in the uiThread block that follows
                    // it.
                    var resp: Books? = null
                    // page is raised on the UI thread before buildBooksRequestMap reads it, so
                    // after page 1 the request asks for page 2.
                    page++
                    val nextPage = page
                    doAsync {
                        if (NetworkConn.isNetworkConnected(this@GenreBooks)) {
                            resp = BooksApi(this@GenreBooks).getBooks(buildBooksRequestMap())
                        }

                        uiThread {
                            // A reload meanwhile has reset page, and this page belongs to the list
                            // it replaced.
                            if (page != nextPage) return@uiThread
                            if(resp !== null) {
                                // books and the adapter's data are extended separately.
                                // notifyDataSetChanged goes to the wrapping animation adapter.
                                books = books!! + resp!!.data
                                total_books = resp!!.total
                                last_page = resp!!.last_page

                                adapter.addData(resp!!.data)
                                bookRecyclerView.adapter!!.notifyDataSetChanged()
                                loading = false
                            } else {
                                // Offline or failed: the same page is asked for on the next scroll.
                                page--
                                loading = false
                            }
                        }
                    }

                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // onPause has usually stopped it already; seekUpdHandlerState makes the second stop do
        // nothing.
        updSeek("stop")
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // The adapter records which book and row were long-pressed; both are null when nothing is
        // recorded.
        val book_id: Long? = adapter.getBookId()
        val position: Int? = adapter.getPosition()
        // Offline, every menu action is refused with a toast.
        if (!NetworkConn.isNetworkConnected(this@GenreBooks)) {
            val toast = Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
            toast.show()
            return super.onContextItemSelected(item)
        }

        if (book_id != null && position != null) {
            when (item.itemId) {
                R.id.mark_book_as_listened -> {
                    longOpsBar.visibility = View.VISIBLE
                    doAsync {
                        // The result of the server call is not checked. The local database and the
                        // row are updated once it returns.
                        BooksApi(this@GenreBooks).setBookAsListened(book_id)
                        uiThread {
                            ListenedBooksDBHelper(this@GenreBooks).setListened(book_id)
                            adapter.setBookListened(book_id)
                            bookRecyclerView.adapter!!.notifyItemChanged(position)
                            longOpsBar.visibility = View.GONE
                        }
                    }
                }

                R.id.unmark_book_as_listened -> {
                    longOpsBar.visibility = View.VISIBLE
                    doAsync {
                        BooksApi(this@GenreBooks).unsetBookAsListened(book_id)
                        uiThread {
                            ListenedBooksDBHelper(this@GenreBooks).unsetListened(book_id)
                            adapter.unsetBookListened(book_id)
                            bookRecyclerView.adapter!!.notifyItemChanged(position)
                            longOpsBar.visibility = View.GONE
                        }
                    }
                }
                R.id.add_book_in_my_books -> {
                    // Users without a subscription who already have 3 or more books stored locally
                    // get a subscription dialog instead. A count of 2 still adds the book.
                    val booksCount: Int = BooksBDHelper(this).count()
                    val billingOps = BillingOps(this@GenreBooks)
                    if (!billingOps.check() && booksCount >= 3) {
                        val dialog = MaterialDialog(this)
                        dialog.message(R.string.newbooks_only_for_subs)
                        dialog.positiveButton(R.string.profile_subscriptions) {
                            this.startActivity(Intent(this, SubsListActivity::class.java))
                        }
                        dialog.negativeButton(R.string.no)
                        dialog.show()
                    } else {
                        longOpsBar.visibility = View.VISIBLE
                        doAsync {
                            // The server update and the local sync both run on the background
                            // thread before the toast.
                            UserApi(this@GenreBooks).addBookToMustListen(book_id)
                            UserSyncProcessing(this@GenreBooks).addToMyBooks(book_id)
                            uiThread {
                                Toast.makeText(this@GenreBooks, R.string.added_in_my_books, Toast.LENGTH_SHORT).show()
                                longOpsBar.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
        return super.onContextItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        adsManager.deInit()
        // This must run before mMediaController is cleared below, since updSeek does nothing while
        // the controller is null.
        updSeek("stop")
        playerServiceBinder = null
        if(mMediaController != null) {
            mMediaController!!.unregisterCallback(mediaControllerCallbacks)
            mMediaController = null
        }
        // Сервис не привязан, если активити закрылась в onCreate раньше привязки
        if (::serviceConnection.isInitialized) {
            unbindService(serviceConnection)
        }
        unregisterForContextMenu(bookRecyclerView)
    }

    /**
     * Reposts itself every 400 ms until removeCallbacks. It pushes the position only when the
     * state is PLAYING and metadata exists.
     */
    inner class BigPlayerSeekBar : Runnable {
        public override fun run() {
            if (mMediaController != null) {
                if(mMediaController!!.playbackState != null) {
                    val pbState = mMediaController!!.playbackState
                    if (pbState.state == PlaybackStateCompat.STATE_PLAYING) {
                        if(mMediaController!!.metadata != null) {
                            playerBuilder.updSeekBar(mMediaController!!.metadata, slidePanel, mMediaController!!.playbackState.position)
                        }
                    }
                }
            }

            mHandler.postDelayed(this, 400)
        }
    }

    override fun onPause() {
        super.onPause()
        updSeek("stop")
    }

    /**
     * Only "start" and "stop" are acted on, and both only while mMediaController is non-null.
     */
    private fun updSeek(command: String) {
        if(command == "start") {
            if(mMediaController != null) {
                if (!seekUpdHandlerState) {
                    mHandler.post(seekBarUpdateRunner)
                    seekUpdHandlerState = true
                }
            }
        }

        if(command == "stop") {
            if(mMediaController != null) {
                if(seekUpdHandlerState) {
                    mHandler.removeCallbacks(seekBarUpdateRunner)
                    seekUpdHandlerState = false
                }
            }
        }

    }

    /**
     * The notice follows the stored preference, which defaults to false (hidden).
     */
    private fun playOnlyDownloadedBooks(){
        val pref = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val play_only_downloaded_books = pref.getBoolean("play_only_downloaded_books", false)
        if(play_only_downloaded_books){
            findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.VISIBLE
        }

        if(!play_only_downloaded_books){
            findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.GONE
        }
    }

    inner class mConnectionCallbacks : ServiceConnection {

        public override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            playerServiceBinder = service as MediaPlaybackService.PlayerServiceBinder
            if(playerServiceBinder == null) { return }
            try {
                val mediaSessionToken = playerServiceBinder!!.mediaSessionToken
                mMediaController = MediaControllerCompat(
                        this@GenreBooks, mediaSessionToken
                )
                val controller = mMediaController
                if(controller != null) {
                    controller.registerCallback(mediaControllerCallbacks)
                    // If playback is already running, the panel is shown in its playing state. The
                    // seek runnable is not started here.
                    if(controller.playbackState != null && controller.metadata != null) {
                        val pbState = controller.playbackState
                        if (pbState.state == PlaybackStateCompat.STATE_PLAYING) {
                            playerBuilder.actionPlay(this@GenreBooks, slidePanel, controller, false)
                        }
                    }
                    if(controller.playbackState != null && controller.metadata != null) {
                        val pbState = controller.playbackState
                        // For a paused session, the service is asked to update its position. The
                        // panel is then put through play and pause so it renders paused, and the
                        // seek bar is set to the stored position.
                        if (pbState.state == PlaybackStateCompat.STATE_PAUSED) {
                            controller.sendCommand("UPD_POSITION", null, null)
                            playerBuilder.actionPlay(this@GenreBooks, slidePanel, controller, false)
                            playerBuilder.actionPause(this@GenreBooks, slidePanel, controller)
                            playerBuilder.updSeekBar(controller.metadata, slidePanel, controller.playbackState.position)
                        }
                    }
                }
            }
            catch (e: RemoteException) {
                // The controller is dropped and the panel is left unchanged.
                mMediaController = null
            }

        }

        public override fun onServiceDisconnected(name: ComponentName?) {
            // Both references are cleared. The controller callback is not unregistered here.
            playerServiceBinder = null
            mMediaController = null
        }

    }

    /**
     * Maps each playback state to a panel action and starts or stops the seek runnable. Skipping
     * resets the played state. Other states, such as buffering, are ignored.
     */
    inner class mMediaControllerCompatCallback : MediaControllerCompat.Callback() {

        public override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)

            if(mMediaController == null) {
                return
            }

            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                playerBuilder.actionPlay(this@GenreBooks, slidePanel, mMediaController!!)
                updSeek("start")
            }

            if (state.state == PlaybackStateCompat.STATE_STOPPED) {
                updSeek("stop")
                playerBuilder.actionStop(this@GenreBooks, slidePanel, mMediaController!!)
            }

            if (state.state == PlaybackStateCompat.STATE_PAUSED) {
                updSeek("stop")
                playerBuilder.actionPause(this@GenreBooks, slidePanel, mMediaController!!)
            }

            if ((state.state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) || (state.state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS)) {
                playerBuilder.resetPlayed()
            }

        }
    }

    /** Прокрутка **/
    var isVisibleBlocks = true
    /**
     * Scroll distance in pixels that scrollDist must exceed before the cover toggles.
     */
    internal val visibleMINIMUM = 25
    /**
     * Slides the cover up by its height plus 20 px; a 300 px image moves to -320. Padding is
     * removed so the list fills the space. Does nothing when there is no cover.
     */
    internal fun hideBlocks() {
        if(imgBasic.visibility != View.VISIBLE) return
        imgBasic.animate().translationY((-imgBasic.height - 20).toFloat()).setInterpolator(AccelerateInterpolator(2f))
        bookRecyclerView.setPadding(0,0,0,0)
    }

    /**
     * Slides the cover back and restores top padding equal to its height.
     */
    internal fun showBlocks() {
        if(imgBasic.visibility != View.VISIBLE) return
        imgBasic.animate().translationY(0f).setInterpolator(DecelerateInterpolator(2f))
        bookRecyclerView.setPadding(0,imgBasic.height,0,0)
    }

}
