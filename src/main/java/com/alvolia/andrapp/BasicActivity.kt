/*
 * Main screen of the app: a bottom navigation bar switches between four sections shown in a
 * ViewPager or a fragment frame, and a sliding panel shows the player driven by a bound media
 * service. onCreate binds to MediaPlaybackService; mConnectionCallbacks then builds a
 * MediaControllerCompat from the binder's session token and registers
 * mMediaControllerCompatCallback. That callback updates the panel through PlayerBuilder and starts
 * or stops BigPlayerSeekBar, which updSeek posts on mHandler at most once at a time. onResume
 * reloads the checked section from intent extras and shared preferences, and invalidateOptionsMenu
 * makes onCreateOptionsMenu show toolbar items for that section. Dialogs that get shown are kept
 * in a list and cancelled in onDestroy.
 */
package com.alvolia.andrapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.adapters.ContentMakersFragmentAdapter
import com.alvolia.andrapp.adapters.MyBooksFragmentAdapter
import com.alvolia.andrapp.adapters.WhatToListenFragmentAdapter
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.andrapp.audio.PlayerBuilder
import com.alvolia.andrapp.audio.SlidingUpPanelLIsten
import com.alvolia.andrapp.fragments.UserProfileFragment
import com.alvolia.andrapp.jobs.CheckDownloadedBooksWorker
import com.alvolia.andrapp.jobs.DownloadBooksWorker
import com.alvolia.andrapp.jobs.UserSyncWorker
import com.alvolia.andrapp.support.BookmarkSimplePlayer
import com.alvolia.andrapp.support.OnboardLerning
import com.alvolia.andrapp.support.PeriodicalStartOps
import com.alvolia.andrapp.support.UserProfileEditActivity
import com.alvolia.andrapp.utils.AdsManager
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.FCMHelper
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.StorageChoiser
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.alert

class BasicActivity : AppCompatActivity() {

    /**
     * These lateinit views and helpers are assigned in onCreate, so any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var slidePanel: SlidingUpPanelLayout
    private lateinit var toolbar: Toolbar
    private lateinit var pager: ViewPager
    private lateinit var playerBuilder: PlayerBuilder

    /**
     * One instance is created in onCreate and reused, so the runnable posted by updSeek("start")
     * is the same object that removeCallbacks later removes.
     */
    private lateinit var seekBarUpdateRunner: BigPlayerSeekBar
    private lateinit var adsManager: AdsManager

    /**
     * Created in onResume only when a bookmark is requested with a slug, and released in
     * onDestroy.
     */
    private var bookmarkSimplePlayer: BookmarkSimplePlayer? = null

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * posted runnables run on that thread.
     */
    private var mHandler = Handler()
    /**
     * True while a BigPlayerSeekBar chain is scheduled; updSeek checks it so a second post cannot
     * start a parallel chain that would double the update rate.
     */
    private var seekUpdHandlerState = false

    /**
     * Polls the controller and pushes the current position to the seek bar. The runnable
     * reschedules itself on every run, whatever the state, so the chain only ends when
     * updSeek("stop") removes it. While nothing is playing, each run only reschedules.
     */
    inner class BigPlayerSeekBar() : Runnable {
        override fun run() {
            // check playing state
            if (mMediaController != null) {
                if (mMediaController!!.playbackState != null) {
                    val state = mMediaController!!.playbackState
                    if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                        if (mMediaController!!.metadata != null) {

                            // An IllegalStateException from the panel update is swallowed, so one
                            // failed update does not end the loop; the repost below still runs.
                            try {
                                playerBuilder.updSeekBar(mMediaController!!.metadata, slidePanel, mMediaController!!.playbackState.position)
                            } catch (e: IllegalStateException) {
                            }
                        }
                    }
                }
            }

            // The repost sits outside all the checks, so a pause or a null controller does not
            // break the chain. Started at time 0, it runs at 400, 800, 1200 ms and so on.
            mHandler.postDelayed(this, 400);
        }
    }

    private lateinit var serviceConnection: ServiceConnection
    private var playerServiceBinder: MediaPlaybackService.PlayerServiceBinder? = null
    /**
     * Set in onServiceConnected. It is null before the service connects, after
     * onServiceDisconnected, after onDestroy, and when building the controller threw
     * RemoteException.
     */
    var mMediaController: MediaControllerCompat? = null
    /**
     * Starts true for each activity instance and is cleared after the first connection sends
     * START_LAST_BOOK_PLAY, so a new instance sends that command again on its first connection.
     */
    private var coldStart = true
    /**
     * Non-null only when learnStart found that the onboarding for a screen was not yet marked as
     * shown. It is handed on to the adapters and the profile fragment.
     */
    private var onbLearn: OnboardLerning? = null
    private lateinit var mediaControllerCallbacks: mMediaControllerCompatCallback

    /**
     * Keeps loadContentMakers from building a new adapter each time; the navigation listener
     * resets it to force a rebuild.
     */
    private var authorsReadersListLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SystemAlvoliaOpts.setCrashalyticsUser(this@BasicActivity)

        setContentView(R.layout.activity_basic)

        // The manager is always constructed, even for paying users, so the later onActivityResume
        // and deInit calls never hit an uninitialised lateinit.
        adsManager = AdsManager(this@BasicActivity)

        // Ads are only initialised and the banner is only attached when the billing check returns
        // false.
        if (BillingOps(this@BasicActivity).check() == false) {
            adsManager.init()
            adsManager.setBannerAds(R.id.appodealBannerView)
        }


        val fcmHelper = FCMHelper(this@BasicActivity)
        fcmHelper.initStart()

        // open book activity when the intent asks for it
        if (intent.getStringExtra("alvolia_action") != null && intent.getStringExtra("alvolia_action").equals("open_book_activity")) {
            // This local intent shadows the activity's property; the next line calls getIntent()
            // explicitly to read the incoming extras.
            val intent = Intent(this@BasicActivity, BookActivity::class.java)
            // The id arrives as a string extra and is sent on as a Long, so the sender must put a
            // numeric string under "book_id".
            val book_id = getIntent().getStringExtra("book_id").toLong()
            intent.putExtra("book_id", book_id)
            startActivity(intent)
        }

        // set StorageChoiser
        StorageChoiser(this@BasicActivity).autoSetStorage()

        // init BigPlayer playerBuilder & seekbar updater
        seekBarUpdateRunner = BigPlayerSeekBar()
        playerBuilder = PlayerBuilder()

        pager = findViewById(R.id.pagerMain)

        // Every page switch calls freeUsersOps, so non-subscribers may get the subscribe dialog on
        // any swipe.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                freeUsersOps()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        // init SlidingUpPanel for BigPlayer
        slidePanel = findViewById(R.id.sliding_layout)
        var appbarlayout = findViewById<AppBarLayout>(R.id.appbarlayout)
        // The slide listener gets the app bar so the panel's movement can act on it.
        slidePanel.addPanelSlideListener(SlidingUpPanelLIsten(appbarlayout))

        seekUpdHandlerState = false
        // Both callback objects exist before bindService, because onServiceConnected registers
        // mediaControllerCallbacks on the new controller.
        serviceConnection = mConnectionCallbacks()
        mediaControllerCallbacks = mMediaControllerCompatCallback()

        // connect with MediaService
        val serviceIntent = Intent(this@BasicActivity, MediaPlaybackService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later, so
        // mMediaController stays null until onServiceConnected runs. onDestroy undoes this with
        // unbindService.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        // start jobs
        runJobs()

        // The rate dialog, if one is returned, joins the dialogs list so onDestroy can cancel it.
        var rateDialog = PeriodicalStartOps.showRateBlock(this@BasicActivity)
        if (rateDialog != null) {
            dialogs.add(rateDialog)
        }

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)


        // Runs before onResume loads the first section, so loadBooksList can pass any onboarding
        // object to the adapter.
        learnStart("basic_activity")

        // server_maintaince holds a time in epoch milliseconds. While it is later than now, the
        // alert is shown; for example, a stored value 60000 ms ahead of the clock shows it, and
        // the default 0 never does.
        if (getSharedPreferences("AppCache", Context.MODE_PRIVATE).getLong("server_maintaince", 0) > System.currentTimeMillis()) {
            alert(getString(R.string.maintaince_snack)).show()
        }
    }

    /**
     * Shows the pager in place of the fragment frame and builds the section adapter only while
     * booksListLoaded is false. Callers clear the flag to force a fresh adapter.
     */
    private fun loadBooksList() {
        try {
            val frame = findViewById<FrameLayout>(R.id.contentFrame);

            frame.visibility = View.GONE;
            pager.visibility = View.VISIBLE

            if (!booksListLoaded) {
                if (onbLearn != null) {
                    pager.adapter = WhatToListenFragmentAdapter(supportFragmentManager, this@BasicActivity, onbLearn!!)
                } else {
                    pager.adapter = WhatToListenFragmentAdapter(supportFragmentManager, this@BasicActivity)
                }

                booksListLoaded = true
            }

        } catch (e: RuntimeException) {
            // A RuntimeException while swapping the adapter recreates the activity, and the new
            // instance starts again with booksListLoaded false.
            recreate()
        }
    }

    /**
     * Same pattern as loadBooksList, guarded by authorsReadersListLoaded.
     */
    private fun loadContentMakers() {
        val frame = findViewById<FrameLayout>(R.id.contentFrame);
        frame.visibility = View.GONE;
        pager.visibility = View.VISIBLE

        if (!authorsReadersListLoaded) {
            pager.adapter = ContentMakersFragmentAdapter(supportFragmentManager, this@BasicActivity)
            authorsReadersListLoaded = true
        }

        // The flag marks a return from a readers list into a reader profile. The pager moves one
        // page forward (page 0 to 1, for example), and the flag is removed so the jump happens
        // only once.
        if (getSharedPreferences("AppStates", Context.MODE_PRIVATE).getBoolean("from_readers_list_to_reader_profile", false)) {
            pager.setCurrentItem(pager.currentItem + 1);
            pager.invalidate()
            getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().remove("from_readers_list_to_reader_profile").apply();
        }
    }

    /**
     * Unlike the other loaders there is no loaded flag, so each call installs a new adapter and
     * the pager restarts from its first page.
     */
    private fun loadMyBooksList() {
        val frame = findViewById<FrameLayout>(R.id.contentFrame);
        frame.visibility = View.GONE;

        pager.visibility = View.VISIBLE
        pager.adapter = MyBooksFragmentAdapter(supportFragmentManager, this@BasicActivity)

        // Same one-shot jump as in loadContentMakers, driven by the bookmarks flag.
        if (getSharedPreferences("AppStates", Context.MODE_PRIVATE).getBoolean("from_bookmarks_list_to_book_bookmarks", false)) {
            pager.setCurrentItem(pager.currentItem + 1);
            pager.invalidate()
            getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().remove("from_bookmarks_list_to_book_bookmarks").apply();
        }
    }

    /**
     * Every dialog the activity gets back from PeriodicalStartOps is added here. Entries are never
     * removed, and onDestroy cancels those still showing.
     */
    private var dialogs: ArrayList<MaterialDialog> = arrayListOf()

    /**
     * Hides the pager, shows the frame and puts a new profile fragment into it on every call.
     * commitAllowingStateLoss lets the transaction run even after state was saved, accepting that
     * it may be lost on restore.
     */
    private fun loadUserProfile() {
        pager.visibility = View.GONE;
        val frame = findViewById<FrameLayout>(R.id.contentFrame);

        frame.visibility = View.VISIBLE;

        val fragment: UserProfileFragment

        if (onbLearn != null) {
            fragment = UserProfileFragment(onbLearn!!)
        } else {
            fragment = UserProfileFragment()
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.contentFrame, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Each known item returns true so the bar marks it selected. invalidateOptionsMenu has
     * onCreateOptionsMenu rebuild the toolbar for the checked section.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.content_makers -> {
                    invalidateOptionsMenu()

                    // Clearing the flag forces a new ContentMakersFragmentAdapter even if the
                    // section was loaded before.
                    this@BasicActivity.authorsReadersListLoaded = false;
                    loadContentMakers()

                    toolbar.setTitle(R.string.content_makers)

                    return true
                }
                R.id.what_listen_to -> {
                    // Runs before loadBooksList so a fresh onboarding object can be passed to the
                    // new adapter.
                    learnStart("basic_activity")

                    invalidateOptionsMenu()
                    this@BasicActivity.booksListLoaded = false;
                    loadBooksList()
                    toolbar.setTitle(resources.getString(R.string.what_listen_to))
                    return true
                }

                R.id.profile -> {
                    learnStart("basic_activity_profile")

                    toolbar.setTitle(resources.getString(R.string.profile))

                    invalidateOptionsMenu()
                    loadUserProfile()

                    freeUsersOps()

                    // The pager is hidden while the profile shows, so the books adapter is marked
                    // stale and rebuilt when that section is chosen again.
                    this@BasicActivity.booksListLoaded = false;

                    return true
                }

                R.id.my_books -> {
                    invalidateOptionsMenu()
                    loadMyBooksList()

                    freeUsersOps()

                    toolbar.setTitle(resources.getString(R.string.my_books))

                    return true
                }
            }
            // Unknown ids return false and leave the current selection unchanged.
            return false
        }
    }

    // singleTask: a link opened while this screen lives arrives here, and onResume reads it.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // Both checks are needed: hasExtra alone would accept a stored false, and the boolean read
        // alone treats a missing extra as false.
        if (intent.hasExtra("open_bookmark") && intent.getBooleanExtra("open_bookmark", false)) {
            // The request is handled once, so later resumes keep the player made here.
            intent.removeExtra("open_bookmark")
            if (NetworkConn.isNetworkConnected(this@BasicActivity)) {
                if (intent.hasExtra("bookmark_slug")) {
                    bookmarkSimplePlayer = BookmarkSimplePlayer(this@BasicActivity)
                    // Passes the current controller, which is null until onServiceConnected has
                    // run.
                    bookmarkSimplePlayer!!.run(intent.getStringExtra("bookmark_slug"), mMediaController)
                } else {
                    MaterialDialog(this@BasicActivity).apply {
                        message(R.string.wrong_try_later)
                        negativeButton(R.string.close_text)
                        show()
                    }
                }
            } else {
                MaterialDialog(this@BasicActivity).apply {
                    message(R.string.no_network)
                    negativeButton(R.string.close_text)
                    show()
                }
            }
        }

        adsManager.onActivityResume()

        // Runs before invalidateOptionsMenu at the end of this method, so the clear-filter item
        // reflects the filter stored now.
        updFilterInfo()

        playOnlyDownloadedBooks()

        freeUsersOps()

        // The update message wins. The start message is asked for only when no update message was
        // returned, so at most one of the two is added per resume.
        var updMessage = PeriodicalStartOps.showUpdateMessage(this@BasicActivity)

        if (updMessage != null) {
            dialogs.add(updMessage)
        } else {
            updMessage = PeriodicalStartOps.showStartMessage(this@BasicActivity)
            if (updMessage != null) {
                dialogs.add(updMessage)
            }
        }

        // Every resume starts with the player panel collapsed.
        slidePanel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        // While this activity is in front, the volume keys adjust the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Only takes effect if a controller already exists; otherwise the loop is started later by
        // the playback state callback.
        updSeek("start")

        // Setting selectedItemId runs the navigation listener for content_makers, which loads that
        // section and consumes the flag.
        if (getSharedPreferences("AppStates", Context.MODE_PRIVATE).getBoolean("from_readers_list_to_reader_profile", false)) {
            val navigation = findViewById<BottomNavigationView>(R.id.navigation)
            navigation.selectedItemId = R.id.content_makers
            invalidateOptionsMenu()
        }

        // Only one of these four checks matches, the checked item, and it reloads that section and
        // its title on resume.
        if (findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.what_listen_to).isChecked) {
            loadBooksList()
            toolbar.setTitle(resources.getString(R.string.what_listen_to))
        }

        if (findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.content_makers).isChecked) {
            loadContentMakers()
            toolbar.setTitle(R.string.content_makers)
        }

        if (findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.my_books).isChecked) {
            // Clearing booksListLoaded here means a later switch to what_listen_to rebuilds its
            // adapter.
            this@BasicActivity.booksListLoaded = false;
            loadMyBooksList()
            toolbar.setTitle(resources.getString(R.string.my_books))
        }

        if (findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.profile).isChecked) {
            this@BasicActivity.booksListLoaded = false;
            loadUserProfile()
            toolbar.setTitle(resources.getString(R.string.profile))
        }

        invalidateOptionsMenu()
    }

    /**
     * Rebuilds the toolbar items for whichever bottom navigation item is checked. Every section
     * item starts hidden, and each branch turns on only what its section uses.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.basic_toolbar_menu, menu)

        menu.findItem(R.id.profile_menu_settings).isVisible = false
        menu.findItem(R.id.profile_menu_edit).isVisible = false
        menu.findItem(R.id.profile_app_info).isVisible = false
        menu.findItem(R.id.filter_menu).isVisible = false
        menu.findItem(R.id.search_menu).isVisible = false

        if (findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.profile).isChecked) {
            menu.findItem(R.id.filter_menu).isVisible = false
            menu.findItem(R.id.search_menu).isVisible = false

            menu.findItem(R.id.profile_menu_settings).isVisible = true
            menu.findItem(R.id.profile_app_info).isVisible = true
            menu.findItem(R.id.profile_menu_edit).isVisible = true

            if (onbLearn != null) {
                // The menu item views exist in the toolbar only after this method returns, so the
                // onboarding targets are added in a posted runnable. Each one is also checked for
                // being attached to a window.
                val handler = Handler()
                handler.post {
                    try {
                        if (findViewById<View>(R.id.profile_menu_edit).isAttachedToWindow) {
                            onbLearn!!.add("edit_profile_lern", findViewById<View>(R.id.profile_menu_edit))
                        }
                        if (findViewById<View>(R.id.profile_menu_settings).isAttachedToWindow) {
                            onbLearn!!.add("settings_profile_lern", findViewById<View>(R.id.profile_menu_settings))
                        }
                        if (findViewById<View>(R.id.profile_app_info).isAttachedToWindow) {
                            onbLearn!!.add("appinfo_profile_lern", findViewById<View>(R.id.profile_app_info))
                        }
                    } catch (err: NullPointerException) {
                    } catch (err: IllegalStateException) {
                    }
                }
            }
        }

        // The content makers and my books sections show no toolbar items.
        if (findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.content_makers).isChecked) {
            menu.findItem(R.id.profile_menu_settings).isVisible = false
            menu.findItem(R.id.profile_menu_edit).isVisible = false
            menu.findItem(R.id.profile_app_info).isVisible = false
            menu.findItem(R.id.filter_menu).isVisible = false
            menu.findItem(R.id.search_menu).isVisible = false
        }

        if (findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.my_books).isChecked) {
            menu.findItem(R.id.profile_menu_settings).isVisible = false
            menu.findItem(R.id.profile_menu_edit).isVisible = false
            menu.findItem(R.id.profile_app_info).isVisible = false
            menu.findItem(R.id.filter_menu).isVisible = false
            menu.findItem(R.id.search_menu).isVisible = false
        }

        if (findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.what_listen_to).isChecked) {
            menu.findItem(R.id.profile_menu_settings).isVisible = false
            menu.findItem(R.id.profile_app_info).isVisible = false
            menu.findItem(R.id.profile_menu_edit).isVisible = false
            menu.findItem(R.id.filter_menu).isVisible = true

            // clear_filter is not hidden in the block above, so when no filter is set its
            // visibility is whatever the menu resource gives it.
            if (filter_set) {
                menu.findItem(R.id.clear_filter).isVisible = true
            }

            // Search is offered only when NetworkConn reports a network status other than
            // "unknown".
            if (NetworkConn.netStatus(this@BasicActivity) != "unknown") {
                menu.findItem(R.id.search_menu).isVisible = true
            }

            if (onbLearn != null) {
                val handler = Handler()
                handler.post {
                    try {
                        // Null or state errors while adding the hint are ignored, so the menu
                        // still shows without onboarding.
                        onbLearn!!.add("filter_lern", findViewById<View>(R.id.filter_menu))
                    } catch (err: NullPointerException) {
                    } catch (err: IllegalStateException) {
                    }
                }
            }
        }

        return true
    }

    /**
     * Each matching id opens its screen. The result always comes from the superclass, so these
     * items do not report themselves as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.getItemId()

        if (id == R.id.profile_menu_settings) {
            startActivity(Intent(this@BasicActivity, SettingsActivity::class.java))
        }

        if (id == R.id.filter_menu) {
            startActivity(Intent(this@BasicActivity, FilterBooksActivity::class.java))
        }

        if (id == R.id.clear_filter) {
            // Clears every key in FilterBooks, not only the three that updFilterInfo reads, and
            // then opens this activity again so its next resume sees no filter.
            this@BasicActivity.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).edit().clear().apply();
            startActivity(Intent(this@BasicActivity, BasicActivity::class.java))
        }

        if (id == R.id.search_menu) {
            startActivity(Intent(this@BasicActivity, SearchActivity::class.java))
        }

        if (id == R.id.profile_app_info) {
            startActivity(Intent(this@BasicActivity, AboutActivity::class.java))
        }


        if (id == R.id.profile_menu_edit) {
            startActivity(Intent(this@BasicActivity, UserProfileEditActivity::class.java))
        }


        return super.onOptionsItemSelected(item)
    }


    /**
     * Only users for whom the billing check is false are offered the subscribe dialog.
     * PeriodicalStartOps decides whether to show it and returns null when it does not.
     */
    private fun freeUsersOps() {
        if (BillingOps(this@BasicActivity).check() == false) {
            var dialog = PeriodicalStartOps.showSubscribeMessage(this@BasicActivity)

            if (dialog != null) {
                dialogs.add(dialog)
            }
        }
    }

    // prepares the onboarding hints for the given screen unless they were already shown
    private fun learnStart(learn_type: String) {
        // Onboarding for a screen is prepared only while its AppCache flag is false. The pager tab
        // strip is added as the first target, and a missing or detached view is ignored.
        if (learn_type == "basic_activity" && !getSharedPreferences("AppCache", Context.MODE_PRIVATE).getBoolean("onb_basic_activity", false)) {
            onbLearn = OnboardLerning(this@BasicActivity, this@BasicActivity)
            try {
                onbLearn!!.add("pager_lern", findViewById<PagerTabStrip>(R.id.pagerTitles))
            } catch (err: NullPointerException) {
            } catch (err: IllegalStateException) {
            }
        }

        // The profile case only creates the object; its targets are added later in
        // onCreateOptionsMenu.
        if (learn_type == "basic_activity_profile" && !getSharedPreferences("AppCache", Context.MODE_PRIVATE).getBoolean("onb_basic_activity_profile", false)) {
            onbLearn = OnboardLerning(this@BasicActivity, this@BasicActivity)
        }
    }

    override fun onStop() {
        super.onStop()

        // onPause and onStop both stop the loop; the seekUpdHandlerState check in updSeek makes
        // the second call a no-op.
        updSeek("stop")
    }

    /**
     * Tears down in order: ads, bookmark player, open dialogs, seek loop, controller callback, and
     * finally the service binding made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        adsManager.deInit()

        if (bookmarkSimplePlayer != null) {
            bookmarkSimplePlayer!!.destroy()
        }
        if (dialogs.size > 0) {
            for (dialog in dialogs) {
                if (dialog.isShowing) {
                    dialog.cancel()
                }
            }
        }
        updSeek("stop")

        playerServiceBinder = null
        if (mMediaController != null) {
            // The callback is unregistered before the reference is dropped, so the service session
            // stops calling into this destroyed activity.
            mMediaController!!.unregisterCallback(mediaControllerCallbacks)
            mMediaController = null
        }
        unbindService(serviceConnection)
    }

    override fun onPause() {
        super.onPause()

        updSeek("stop")
    }

    /**
     * Accepts only "start" and "stop"; any other string does nothing. Both commands need a
     * non-null controller, and the flag makes repeated calls harmless.
     */
    private fun updSeek(command: String) {
        if (command == "start") {
            if (mMediaController != null && seekUpdHandlerState == false) {
                mHandler.post(seekBarUpdateRunner)
                seekUpdHandlerState = true
            }
        }
        if (command == "stop") {
            if (mMediaController != null && seekUpdHandlerState) {
                mHandler.removeCallbacks(seekBarUpdateRunner)
                seekUpdHandlerState = false
            }
        }
    }

    /**
     * Guards loadBooksList against rebuilding the books adapter; cleared by the navigation
     * listener and by onResume.
     */
    private var booksListLoaded = false

    /**
     * Runs when the bind from onCreate completes. It builds the controller from the service's
     * session token, restores the panel from the current playback state and sends the service its
     * start-up commands.
     */
    inner class mConnectionCallbacks : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            playerServiceBinder = service as MediaPlaybackService.PlayerServiceBinder

            if (playerServiceBinder == null) {
                return
            }

            try {
                // A RemoteException leaves the controller null, and the apply block below is
                // skipped.
                mMediaController = MediaControllerCompat(
                    this@BasicActivity,
                    playerServiceBinder!!.mediaSessionToken
                )
            } catch (e: RemoteException) {
                mMediaController = null
            }

            // Inside apply, this is the controller, while intent still refers to the activity's
            // current intent.
            mMediaController?.apply {
                registerCallback(mediaControllerCallbacks)

                // A "query" extra starts playback through playFromSearch with no extras bundle.
                if (intent.getStringExtra("query") != null) {
                    transportControls.playFromSearch(intent.getStringExtra("query"), null)

                }

                if (playbackState != null && metadata != null) {
                    // While playing, the panel is set up in playing mode to match the service.
                    if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                        playerBuilder.actionPlay(this@BasicActivity, slidePanel, this, false)
                    }
                }

                if (playbackState != null && metadata != null) {
                    if (playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                        // For a paused session the service is first asked to refresh the position.
                        // The panel is then built in play mode and switched to pause, and the seek
                        // bar is set to the stored position.
                        sendCommand("UPD_POSITION", null, null)
                        playerBuilder.actionPlay(this@BasicActivity, slidePanel, this, false)
                        playerBuilder.actionPause(this@BasicActivity, slidePanel, this)
                        playerBuilder.updSeekBar(metadata, slidePanel, playbackState.position)
                    }
                }

                // Sent on every connection, so the service picks up settings changed since the
                // last bind.
                sendCommand("UPD_USER_SETTINGS", null, null)

                if (coldStart) {
                    // Sent only on the first connection of this instance, so later rebinds do not
                    // restart the last book.
                    sendCommand("START_LAST_BOOK_PLAY", null, null)
                    coldStart = false
                }
            }
        }

        /**
         * Clears both references. The callback registered on the old controller is not
         * unregistered here.
         */
        override fun onServiceDisconnected(componentName: ComponentName?) {
            playerServiceBinder = null
            mMediaController = null
        }
    }

    /**
     * Keeps the panel and the seek loop in step with the service's playback state.
     */
    inner class mMediaControllerCompatCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)

            if (mMediaController == null) {
                return
            }

            // update seek bar when play
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                // Playing updates the panel and starts the seek loop; stopped and paused end the
                // loop before the panel is changed.
                playerBuilder.actionPlay(this@BasicActivity, slidePanel, mMediaController!!)
                updSeek("start")
            }
            if (state.state == PlaybackStateCompat.STATE_STOPPED) {
                updSeek("stop")
                playerBuilder.actionStop(this@BasicActivity, slidePanel, mMediaController!!)
            }
            if (state.state == PlaybackStateCompat.STATE_PAUSED) {
                updSeek("stop")
                playerBuilder.actionPause(this@BasicActivity, slidePanel, mMediaController!!)
            }

            // Skipping to either neighbouring track resets the PlayerBuilder's played state.
            if (state.state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS || state.state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) {
                playerBuilder.resetPlayed()
            }

        }
    }

    /**
     * Schedules up to three unique periodic WorkManager jobs. KEEP leaves an existing check or
     * sync schedule untouched, so each launch does not restart its interval. REPLACE swaps the
     * download job for one with the current Wi-Fi setting.
     */
    private fun runJobs() {
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Idle is required only from API 23, the level where this constraint is checked.
            constraints.setRequiresDeviceIdle(true)
        }

        // The check job repeats every 85 minutes, above WorkManager's 15-minute minimum period.
        val periodicWork =
            PeriodicWorkRequest.Builder(CheckDownloadedBooksWorker::class.java, 85, TimeUnit.MINUTES)
                .setConstraints(constraints.build())
                .build()

        WorkManager.getInstance().enqueueUniquePeriodicWork("check_downloaded_books_job", ExistingPeriodicWorkPolicy.KEEP, periodicWork)

        // The sync job also needs a connected network and repeats hourly.
        val syncConstraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiredNetworkType(NetworkType.CONNECTED)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            syncConstraints.setRequiresDeviceIdle(true)
        }

        val syncWork =
            PeriodicWorkRequest.Builder(UserSyncWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(syncConstraints.build())
                .build()

        WorkManager.getInstance().enqueueUniquePeriodicWork("user_sync_job", ExistingPeriodicWorkPolicy.KEEP, syncWork)

        // Users whose billing check is false return here, before the download job is scheduled.
        if (BillingOps(this@BasicActivity).check() == false) {
            return
        }

        // A missing setting counts as Wi-Fi only.
        val only_wifi_download = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("only_wifi_download", true)

        val downloadConstraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)

        // Exactly one branch applies: UNMETERED when the setting is true, CONNECTED when it is
        // false.
        if (only_wifi_download) {
            downloadConstraints.setRequiredNetworkType(NetworkType.UNMETERED)
        }
        if (only_wifi_download == false) {
            downloadConstraints.setRequiredNetworkType(NetworkType.CONNECTED)
        }

        val downloadWork =
            PeriodicWorkRequest.Builder(DownloadBooksWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(downloadConstraints.build())
                .build()

        // With REPLACE, turning off Wi-Fi-only and relaunching replaces the hourly job, now with
        // the CONNECTED constraint.
        WorkManager.getInstance().enqueueUniquePeriodicWork("download_books_job", ExistingPeriodicWorkPolicy.REPLACE, downloadWork)
    }

    /**
     * Shows the notice text when the play_only_downloaded_books setting is on and hides it
     * otherwise. The setting defaults to false.
     */
    private fun playOnlyDownloadedBooks() {
        val play_only_downloaded_books = getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("play_only_downloaded_books", false)

        if (play_only_downloaded_books) {
            findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.VISIBLE
        }
        if (play_only_downloaded_books == false) {
            findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.GONE
        }
    }

    /**
     * Recomputed on every resume by updFilterInfo and read in onCreateOptionsMenu to show
     * clear_filter.
     */
    private var filter_set: Boolean = false

    /**
     * Sets filter_set when any of the three FilterBooks values is a non-empty string. For example
     * genres "", authors null and readers "x" gives true, and all three null or empty gives false.
     */
    private fun updFilterInfo() {
        filter_set = false

        val genres = getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).getString("genres_sort", null)
        val authors = getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).getString("authors_sort", null)
        val readers = getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).getString("readers_sort", null)

        if ((authors != null && authors.length > 0) || (genres != null && genres.length > 0) || (readers != null && readers.length > 0)) {
            filter_set = true
        }
    }
}
