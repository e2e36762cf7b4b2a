/*
 * Shows one signed-in user's bookmarks for a single book, loaded on a background thread, and lets
 * the user open, edit, delete or share them through a context menu on the list. It also binds to
 * MediaPlaybackService, builds a MediaControllerCompat from the binder's session token and mirrors
 * playback state onto a sliding player panel through PlayerBuilder. While playback is running, a
 * Handler reposts BigPlayerSeekBar every 400 ms, and updSeek starts and stops that loop so at most
 * one copy is queued. A broadcast receiver reloads the list when UPDATE_BOOKMARKS_LIST names this
 * screen's book. onDestroy undoes the receiver, context menu, seek loop, controller callback and
 * service binding that onCreate sets up.
 */
package com.alvolia.andrapp

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.alvolia.andrapp.adapters.BookmarksAdapter
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.andrapp.audio.PlayerBuilder
import com.alvolia.andrapp.audio.SlidingUpPanelLIsten
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.database.models.UserModel
import com.alvolia.andrapp.objects.bookmarks.Bookmark
import com.alvolia.andrapp.objects.bookmarks.Bookmarks
import com.alvolia.andrapp.objects.books.Book
import com.alvolia.andrapp.utils.AdsManager
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.io.File

import org.jetbrains.anko.doAsync

class BookmarksBookActivity : AppCompatActivity() {
    lateinit var swipeToRefresh: SwipeRefreshLayout
    lateinit var noNetworkMessage: TextView
    lateinit var longOpsBar: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var bookInfoBlock: LinearLayout
    lateinit var adapter: BookmarksAdapter

    /**
     * Broadcast action this screen listens for; a sender must use exactly this string and add a
     * book_id extra for a reload to happen.
     */
    val UPDATE_BOOKMARKS_LIST = "com.alvolia.andrapp.UPDATE_BOOKMARKS_LIST"

    private var user: UserModel? = null
    var bookmarks: Bookmarks? = null
    var book_id: Long? = null
    var book: Book? = null

    private lateinit var adsManager: AdsManager
    private var playerServiceBinder: MediaPlaybackService.PlayerServiceBinder? = null
    private lateinit var playerBuilder: PlayerBuilder
    private lateinit var serviceConnection: ServiceConnection
    var mMediaController: MediaControllerCompat? = null
    lateinit var mMediaBrowser: MediaBrowserCompat
    /**
     * Created with no explicit Looper, so it uses the looper of the thread constructing the
     * activity, and the seek-bar runnable runs there.
     */
    private var mHandler: Handler = Handler()
    private lateinit var mediaControllerCallbacks: mMediaControllerCompatCallback
    private lateinit var seekBarUpdateRunner: BigPlayerSeekBar
    /**
     * True while BigPlayerSeekBar is scheduled; it stops updSeek from posting a second
     * self-reposting runnable, which would double the update rate.
     */
    private var seekUpdHandlerState: Boolean = false
    private lateinit var slidePanel: SlidingUpPanelLayout
    private lateinit var receiver: receiverBookmarksBookActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SystemAlvoliaOpts.setCrashalyticsUser(this)

        setContentView(R.layout.activity_bookmarks_book)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        user = UserDBHelper(this).read()
        // The screen needs a non-zero book_id extra and a stored user; when any of these is
        // missing the user is sent back.
        if (!intent.hasExtra("book_id") || intent.getLongExtra("book_id", 0) == 0.toLong() || user == null) {
            onBackPressed()
        }
        book_id = intent.getLongExtra("book_id", 0)

        val manager = AdsManager(this)
        // Ads are set up only when BillingOps.check() returns false, but adsManager is assigned in
        // both cases because onResume and onDestroy call it unconditionally.
        if (!BillingOps(this).check()) {
            manager.init()
            manager.setBannerAds(R.id.appodealBannerView)
            manager.setBetweenInterstitial()
        }
        adsManager = manager

        swipeToRefresh = findViewById(R.id.swipeToRefresh)
        longOpsBar = findViewById(R.id.longOpsBar)
        noNetworkMessage = findViewById(R.id.notifTextView)
        bookInfoBlock = findViewById(R.id.book_info_block)
        recyclerView = findViewById(R.id.recyclerView)

        playerBuilder = PlayerBuilder()
        seekBarUpdateRunner =
            BigPlayerSeekBar()

        slidePanel = findViewById(R.id.sliding_layout)
        val layout = findViewById<AppBarLayout>(R.id.appbarlayout)
        slidePanel.addPanelSlideListener(
            SlidingUpPanelLIsten(
                layout
            )
        )

        receiver =
            receiverBookmarksBookActivity()
        serviceConnection =
            mConnectionCallbacks()
        mediaControllerCallbacks =
            mMediaControllerCompatCallback()

        val filter = IntentFilter()
        filter.addAction(UPDATE_BOOKMARKS_LIST)
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(receiver, filter)

        registerForContextMenu(recyclerView)

        val intent = Intent(this, MediaPlaybackService::class.java)
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // mConnectionCallbacks, so until then mMediaController is null and every player path
        // checks for that.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        recyclerView.setHasFixedSize(false)
        // Orientation is read once at creation: two columns in landscape, one otherwise.
        when (recyclerView.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                recyclerView.layoutManager =
                    GridLayoutManager(this, 2)
            }
            else -> {
                recyclerView.layoutManager =
                    GridLayoutManager(this, 1)
            }
        }

        swipeToRefresh.setOnRefreshListener {
            // Drop the HTTP cache so the list is fetched fresh
            File("${cacheDir.toString()}/okhttp").deleteRecursively()
            loadBookmarks()
        }

        loadBookmarks()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        adsManager.onActivityResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Counterpart of the init or onActivityResume calls made on adsManager.
        adsManager.deInit()

        unregisterForContextMenu(recyclerView)

        // Must run before mMediaController is set to null below, because updSeek skips the stop
        // when the controller is null and the 400 ms loop would keep reposting.
        updSeek("stop")
        unregisterReceiver(receiver)

        playerServiceBinder = null

        // The callback is removed before the controller reference is dropped, and the service is
        // unbound last, matching bindService in onCreate.
        mMediaController?.unregisterCallback(mediaControllerCallbacks)
        mMediaController = null
        unbindService(serviceConnection)
    }

    /**
     * When offline, the list and book block are hidden, the no_network text is shown and no load
     * starts. Otherwise the message is hidden, and longOpsBar is shown only when the swipe spinner
     * is not already showing. The fetch itself runs through LoadBookmarksAsyncLambda on a
     * background thread.
     */
    private fun loadBookmarks() {
        if (!NetworkConn.isNetworkConnected(this@BookmarksBookActivity)) {
            recyclerView.visibility = View.GONE
            bookInfoBlock.visibility = View.GONE
            noNetworkMessage.text = getString(R.string.no_network)
            noNetworkMessage.visibility = View.VISIBLE
            return
        }

        noNetworkMessage.visibility = View.GONE

        if (!swipeToRefresh.isRefreshing) {
            longOpsBar.visibility = View.VISIBLE
        }

        doAsync(task = LoadBookmarksAsyncLambda(this))
    }

    /**
     * Reuses the no-network TextView for any message and hides the list and book block, the same
     * layout as the offline state.
     */
    fun setCustomMessage(message: String) {
        recyclerView.visibility = View.GONE
        bookInfoBlock.visibility = View.GONE
        noNetworkMessage.visibility = View.VISIBLE
        noNetworkMessage.text = message
    }

    /**
     * Offers three choices for a tapped bookmark: No only dismisses, while the positive and
     * neutral buttons pass the dialog, this activity and the bookmark to their click handlers.
     */
    fun bkmClicked(bookmark: Bookmark) {
        MaterialDialog(this).show {
            message(R.string.bookmark_goto_listening)
            negativeButton(R.string.no)
            positiveButton(R.string.bookmark_to_basic_player, click = BkmClickedPlayLambda(this, this@BookmarksBookActivity, bookmark))
            neutralButton(R.string.bookmark_to_small_player, click = BkmClickedSimplePlayerLambda(this, this@BookmarksBookActivity, bookmark))
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // adapter is lateinit and is not assigned in onCreate, so this guard keeps a menu event
        // that arrives before assignment from throwing UninitializedPropertyAccessException.
        if (!::adapter.isInitialized) return super.onContextItemSelected(item)
        val selected_id = adapter.getBookmarkId()
        val selected_pos = adapter.getPosition()

        // Both the id and the list position must be known; otherwise the item falls through to the
        // superclass unhandled.
        if (selected_id != null && selected_pos != null) {
            when (item.itemId) {
                R.id.bkm_delete -> {
                    // Deletion needs the network; offline it shows a toast and returns true,
                    // consuming the item without a dialog.
                    if (!NetworkConn.isNetworkConnected(this)) {
                        Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    MaterialDialog(this).show {
                        message(R.string.are_u_sure)
                        negativeButton(R.string.no)
                        positiveButton(R.string.yes, click = DeleteBookmarkConfirmAction(this, this@BookmarksBookActivity, selected_id, selected_pos))
                    }
                }
                R.id.bkm_edit -> {
                    // selected_pos indexes bookmarks.data, so bookmarks must be non-null and in
                    // the same order as the adapter; the !! throws otherwise.
                    val editBkm = this.bookmarks!!.data[selected_pos]

                    MaterialDialog(this).show {
                        title(R.string.bookmark_edit_title)
                        customView(R.layout.bookmarks_edit)
                        positiveButton(R.string.edit_save, click = EditBookmarkSaveAction(this@BookmarksBookActivity, editBkm, selected_pos))
                        negativeButton(R.string.close_text)
                        // The fields are filled after customView so that view already holds the
                        // bookmarks_edit layout, and the dialog opens with the current title and
                        // description.
                        view.findViewById<TextInputLayout>(R.id.bkm_title).editText!!.setText(editBkm.title)
                        view.findViewById<TextInputLayout>(R.id.bkm_desc).editText!!.setText(editBkm.description)
                    }

                }
                R.id.bkm_share -> {
                    val share = this.bookmarks!!.data[selected_pos]

                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    // For a bookmark titled "Ch. 3" the text is "Alvolia", then " Ch. 3", then the
                    // share link, each on a new line.
                    shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Alvolia \n ${share.title} \n ${share.share_link}"
                    )
                    shareIntent.type = "text/plain"
                    startActivity(
                        Intent.createChooser(
                            shareIntent,
                            getString(R.string.bookmark_share)
                        )
                    )
                }
            }
        }

        // Every handled branch except the offline delete still returns the superclass result here.
        return super.onContextItemSelected(item)
    }

    /**
     * Replaces the bookmarks field from a background thread without touching the adapter or views.
     * It reads book_id again from the intent, and a missing extra gives 0.
     */
    fun updateBookmarks() {
        doAsync {
            bookmarks = UserApi(this@BookmarksBookActivity).getBookmarks(mapOf(Pair("for_book", intent.getLongExtra("book_id", 0).toString())))
        }
    }

    inner class mConnectionCallbacks : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            playerServiceBinder = service as MediaPlaybackService.PlayerServiceBinder
            if (playerServiceBinder == null) return
            try {
                // The controller is built from the service's session token; a RemoteException
                // leaves mMediaController null, so the screen acts as if no service were
                // connected.
                mMediaController = MediaControllerCompat(
                    this@BookmarksBookActivity, playerServiceBinder!!.mediaSessionToken
                )
                if (mMediaController != null) {
                    mMediaController!!.registerCallback(mediaControllerCallbacks)
                    // If audio is already playing when the binding completes, the panel is shown
                    // in its playing state.
                    if (mMediaController!!.playbackState != null && mMediaController!!.metadata != null) {
                        if (mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                            playerBuilder.actionPlay(
                                this@BookmarksBookActivity,
                                slidePanel,
                                mMediaController!!,
                                false
                            )
                        }
                    }
                    if (mMediaController!!.playbackState != null && mMediaController!!.metadata != null) {
                        // For paused playback, it sends the custom UPD_POSITION command, then
                        // calls actionPlay and actionPause so the panel ends up in its paused
                        // state. The seek bar is set once from the stored position, because the
                        // 400 ms loop runs only after a playing state.
                        if (mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                            mMediaController!!.sendCommand("UPD_POSITION", null, null)
                            playerBuilder.actionPlay(
                                this@BookmarksBookActivity,
                                slidePanel,
                                mMediaController!!,
                                false
                            )
                            playerBuilder.actionPause(
                                this@BookmarksBookActivity,
                                slidePanel,
                                mMediaController!!
                            )
                            playerBuilder.updSeekBar(
                                mMediaController!!.metadata,
                                slidePanel,
                                mMediaController!!.playbackState.position
                            )
                        }
                    }
                }
            } catch (e: RemoteException) {
                mMediaController = null
            }
        }

        /**
         * Both references are cleared, so callbacks and the seek runnable that check
         * mMediaController stop driving the panel.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            playerServiceBinder = null
            mMediaController = null
        }
    }

    inner class mMediaControllerCompatCallback : MediaControllerCompat.Callback() {
        /**
         * Maps each playback state onto the panel. Playing shows the playing state and starts the
         * seek loop. Stopped and paused stop the loop before updating the panel. Skipping to next
         * or previous resets the played state, and any other state is ignored.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            if (mMediaController == null) return
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                playerBuilder.actionPlay(this@BookmarksBookActivity, slidePanel, mMediaController!!)
                updSeek("start")
            }

            if (state.state == PlaybackStateCompat.STATE_STOPPED) {
                updSeek("stop")
                playerBuilder.actionStop(this@BookmarksBookActivity, slidePanel, mMediaController!!)
            }

            if (state.state == PlaybackStateCompat.STATE_PAUSED) {
                updSeek("stop")
                playerBuilder.actionPause(this@BookmarksBookActivity, slidePanel, mMediaController!!)
            }

            if (state.state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT || state.state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS) {
                playerBuilder.resetPlayed()
            }
        }
    }

    /**
     * Only the strings "start" and "stop" do anything. "start" posts the runnable at once if it
     * isn't already looping. "stop" removes pending posts. Both require a non-null controller.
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

    inner class BigPlayerSeekBar : Runnable {
        /**
         * The seek bar is updated only while playing with metadata, but the runnable reposts
         * itself every 400 ms in every case, so the loop ends only through removeCallbacks in
         * updSeek.
         */
        override fun run() {
            if (mMediaController != null && mMediaController!!.playbackState != null) {
                if (mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING && mMediaController!!.metadata != null) {
                    playerBuilder.updSeekBar(
                        mMediaController!!.metadata,
                        slidePanel,
                        mMediaController!!.playbackState.position
                    )
                }
            }
            mHandler.postDelayed(this, 400)
        }
    }

    inner class receiverBookmarksBookActivity : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action != null) {
                if (intent.action == UPDATE_BOOKMARKS_LIST) {
                    // Logs the current book_id, printing "null" when it isn't set.
                    Log.d("JGVJGVJGV", this@BookmarksBookActivity.book_id.toString())
                    if (this@BookmarksBookActivity.book_id != null) {
                        if (intent.hasExtra("book_id")) {
                            val for_book = intent.getLongExtra("book_id", 0)
                            // A broadcast with book_id 42 reloads only a screen showing book 42; a
                            // broadcast without the extra is ignored. As with swipe refresh, the
                            // OkHttp cache is cleared first so the reload isn't served from cache.
                            if (for_book == this@BookmarksBookActivity.book_id!!) {
                                File("${cacheDir.toString()}/okhttp").deleteRecursively()
                                loadBookmarks()
                            }
                        }
                    }
                }
            }
        }
    }

}
