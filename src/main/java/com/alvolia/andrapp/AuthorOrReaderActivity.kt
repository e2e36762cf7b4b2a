/*
 * Shows the profile of an author or a reader, chosen by the "type" and "id" intent extras, while
 * keeping background audio controllable through a sliding player panel. onCreate sets up ads
 * unless BillingOps(this).check() is true, binds to MediaPlaybackService and loads the profile off
 * the main thread. In landscape the profile goes into two side-by-side fragments, in portrait into
 * a ViewPager adapter. Once the service connects, a MediaControllerCompat built from the binder's
 * session token feeds playback state to PlayerBuilder, which draws the panel. A callback does this
 * on each state change, and a 400 ms repeating Runnable does it while playing; updSeek keeps at
 * most one copy of that Runnable queued across lifecycle calls.
 */
package com.alvolia.andrapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.alvolia.andrapp.adapters.AuthorReaderProfileFragmentAdapter
import com.alvolia.andrapp.api.AuthorsApi
import com.alvolia.andrapp.api.ReadersApi
import com.alvolia.andrapp.audio.MediaPlaybackService
import com.alvolia.andrapp.audio.PlayerBuilder
import com.alvolia.andrapp.audio.SlidingUpPanelLIsten
import com.alvolia.andrapp.fragments.AuthorReaderBioFragment
import com.alvolia.andrapp.fragments.AuthorReaderBooksFragment
import com.alvolia.andrapp.utils.AdsManager
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import com.google.android.material.appbar.AppBarLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class AuthorOrReaderActivity : AppCompatActivity() {

    /**
     * Always constructed, but init and banner setup run only when billing check fails; onResume
     * and onDestroy still call it in both cases.
     */
    private lateinit var adsManager: AdsManager

    private lateinit var  slidePanel: SlidingUpPanelLayout

    private  lateinit var toolbar:Toolbar
    private lateinit var longOpsBar: ProgressBar
    /**
     * Created with the no-argument constructor during activity construction, so the seek-bar
     * Runnable it posts runs on the main thread.
     */
    private var mHandler: Handler = Handler()
    /**
     * True exactly while BigPlayerSeekBar has been posted through updSeek and not yet removed; it
     * stops a second "start" from queuing a second copy.
     */
    private var seekUpdHandlerState: Boolean = false
    private lateinit var seekBarUpdateRunner: BigPlayerSeekBar
    /**
     * Null until the service connection delivers a session token, and again after disconnection or
     * a RemoteException; every reader checks it before use.
     */
    private var mMediaController: MediaControllerCompat? = null
    private lateinit var serviceConnection: ServiceConnection
    private var playerServiceBinder: MediaPlaybackService.PlayerServiceBinder? = null
    private lateinit var mediaControllerCallbacks: mMediaControllerCompatCallback

    private lateinit var playerBuilder: PlayerBuilder

    /**
     * Set by buildContent to "author" or "reader"; it stays empty when the type extra matches
     * neither.
     */
    private var AuthorOrReaderType=""



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_author_or_reader)

        //Init AdsManager
        adsManager = AdsManager(this)
        // Ads are only initialised when check() returns false; otherwise adsManager is left
        // uninitialised apart from its constructor.
        if(!BillingOps(this).check()){
            adsManager.init()
            adsManager.setBannerAds(R.id.appodealBannerView)
            adsManager.setBetweenInterstitial()
        }

        longOpsBar=findViewById(R.id.longOpsBar)
        seekBarUpdateRunner=BigPlayerSeekBar()
        playerBuilder=PlayerBuilder()
        //// ПРОВЕРКА ПОЛУЧЕННЫХ ИНТЕНТОВ
        if(!intent.hasExtra("type") || !intent.hasExtra("id")){
            onBackPressed()
            finish() //Обрываем присвоение интентов
        }
        //Идет дальше

        slidePanel=findViewById(R.id.sliding_layout)
        // The panel listener receives the app bar so it can react to the panel sliding.
        slidePanel.addPanelSlideListener(SlidingUpPanelLIsten(findViewById<AppBarLayout>(R.id.appbarlayout)))
        seekUpdHandlerState=false
        // The callback objects are created before bindService, because the connection callback
        // registers mediaControllerCallbacks as soon as it fires.
        serviceConnection=mConnectionCallbacks()
        mediaControllerCallbacks=mMediaControllerCompatCallback()
        val mServiceIntent = Intent(this, MediaPlaybackService::class.java)
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later, so the
        // first onResume sees a null controller and its updSeek("start") does nothing.
        bindService(mServiceIntent, serviceConnection, BIND_AUTO_CREATE)

        // ================== TOOLBAR ==================
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The !! depends on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // ================== TOOLBAR ==================
        buildContent()

        // СТОИТ ЛИ НА НА ТЕХ РАБОТАХ?
        val sharedPref: SharedPreferences = this.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
        // The stored value is a timestamp in milliseconds, and the default 0 never triggers the
        // alert; e.g. a stored value one hour ahead of now shows the maintenance dialog.
        val maintaince = sharedPref.getLong("server_maintaince", 0)
        if (maintaince > System.currentTimeMillis()) {
            alert(getString(R.string.maintaince_snack) ).show()
        }

    }
    /**
     * Recreating reruns onCreate, so the build methods pick the landscape or portrait layout again
     * for the new configuration.
     */
    override  fun onConfigurationChanged (newConfig: Configuration) {
        recreate()
    }

    override fun onResume() {
        super.onResume()
        adsManager.onActivityResume()
        playOnlyDownloadedBooks()
        // The panel is collapsed on every return to the screen, whatever state it was left in.
        slidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
        // The volume keys then adjust the music stream that the player uses.
        volumeControlStream= AudioManager.STREAM_MUSIC
        updSeek("start")

    }


    override fun onStop() {
        super.onStop()
        updSeek("stop")
    }
    override fun onDestroy() {
        super.onDestroy()
        adsManager.deInit()
        updSeek("stop")
        playerServiceBinder = null
        if (mMediaController != null) {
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
     * Only the commands "start" and "stop" have an effect, and both need a non-null controller.
     * "start" with the flag false posts the Runnable and sets the flag; a repeated "start" is
     * ignored. "stop" with the flag true removes it and clears the flag.
     */
    private fun updSeek(command:String){

        if(command=="start" && mMediaController != null &&  !seekUpdHandlerState) {
            mHandler.post(seekBarUpdateRunner)
            seekUpdHandlerState = true
        }

        if (command=="stop" && mMediaController != null && seekUpdHandlerState
        ) {
            mHandler.removeCallbacks(seekBarUpdateRunner)
            seekUpdHandlerState = false

        }
    }

    /**
     * Reposts itself every 400 ms for as long as it is queued, even when not playing; only
     * updSeek("stop") removes it. It redraws the seek bar only while the state is STATE_PLAYING
     * and metadata exists.
     */
    inner class BigPlayerSeekBar : Runnable {
        override fun run() {
            if(mMediaController!=null && mMediaController!!.playbackState != null ) {
                if(mMediaController!!.playbackState.state== PlaybackStateCompat.STATE_PLAYING && mMediaController!!.metadata!=null) {
                    playerBuilder.updSeekBar(mMediaController!!.metadata, slidePanel, mMediaController!!.playbackState.position)
                }
            }
            mHandler.postDelayed(this, 400L)
        }

    }

    /**
     * Maps each playback state reported by the session to a panel action and to starting or
     * stopping the seek-bar Runnable.
     */
    inner class mMediaControllerCompatCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)

            // Events arriving after the controller has been cleared are ignored, since every
            // PlayerBuilder call below needs it.
            if(mMediaController==null){ return }

            if(state.state== PlaybackStateCompat.STATE_PLAYING){
                // The panel is switched to playing before updates start, so the periodic seek-bar
                // redraw begins from the playing layout.
                playerBuilder.actionPlay(this@AuthorOrReaderActivity, slidePanel, mMediaController!!)
                updSeek("start")
            }
            if(state.state== PlaybackStateCompat.STATE_STOPPED){
                // The Runnable is stopped before the panel changes, so no further position updates
                // arrive after a stop or pause.
                updSeek("stop")
                playerBuilder.actionStop(this@AuthorOrReaderActivity, slidePanel, mMediaController!!)
            }

            if(state.state== PlaybackStateCompat.STATE_PAUSED){
                updSeek("stop")
                playerBuilder.actionPause(this@AuthorOrReaderActivity, slidePanel, mMediaController!!)
            }

            if(state.state== PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS || state.state== PlaybackStateCompat.STATE_SKIPPING_TO_NEXT){
                // Skipping in either direction only resets the played state in PlayerBuilder; the
                // panel is redrawn by the state change that follows.
                playerBuilder.resetPlayed()
            }

        }


    }

    /**
     * Turns the service binder into a MediaControllerCompat and brings the panel up to date with
     * whatever the service is already doing.
     */
    inner class mConnectionCallbacks : ServiceConnection {

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing both references makes updSeek and the controller callback inert until a new
            // connection arrives.
            playerServiceBinder = null
            mMediaController = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The service is expected to return its own PlayerServiceBinder, which exposes the
            // media session token.
            playerServiceBinder = service as MediaPlaybackService.PlayerServiceBinder
            if (playerServiceBinder == null) {
                return
            }
            try {
                // Building the controller from the session token can throw RemoteException, which
                // is handled below.
                mMediaController = MediaControllerCompat(this@AuthorOrReaderActivity,
                        playerServiceBinder!!.mediaSessionToken
                )
                if (mMediaController != null) {
                    mMediaController!!.registerCallback(mediaControllerCallbacks)
                    // If playback is already running, the player is shown with change_played =
                    // false so the played state is not altered.
                    if (mMediaController!!.playbackState != null && mMediaController!!.metadata != null && mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                        playerBuilder.actionPlay(this@AuthorOrReaderActivity,slidePanel,mMediaController!!,change_played = false)
                    }
                    if (mMediaController!!.playbackState != null && mMediaController!!.metadata != null && mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                        // When paused, the service is asked to refresh the position first. The
                        // player is then shown and immediately switched to pause, and the seek bar
                        // is set once, because the Runnable is not running in this state.
                        mMediaController!!.sendCommand("UPD_POSITION", null, null)
                        //Надо показать плеер и выключить сразу (будет переподключение в паузу)
                        playerBuilder.actionPlay(this@AuthorOrReaderActivity,slidePanel,mMediaController!!,change_played = false)
                        playerBuilder.actionPause(this@AuthorOrReaderActivity,slidePanel,mMediaController!!)
                        playerBuilder.updSeekBar(mMediaController!!.metadata, slidePanel, mMediaController!!.playbackState.position)
                    }

                }
            } catch (e: RemoteException) {
                // On failure the controller stays null, so seek updates and callbacks remain
                // disabled.
                mMediaController = null
            }

        }
    }

    /**
     * Shows or hides the play-only-downloaded-books notice from the "play_only_downloaded_books"
     * flag in "UserSettings", which defaults to false (hidden). It runs on every resume, so a
     * change made on another screen takes effect here.
     */
    private fun playOnlyDownloadedBooks(){

        val sharedPref = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

        val OnlyDownloadedCache= sharedPref.getBoolean("play_only_downloaded_books", false)

        if(OnlyDownloadedCache){
            val textViewBox=   findViewById<TextView>(R.id.play_only_downloaded_books_text)
                textViewBox.visibility = View.VISIBLE
        }

        if(!OnlyDownloadedCache){
            val textViewBox=   findViewById<TextView>(R.id.play_only_downloaded_books_text)
            textViewBox.visibility = View.GONE
        }
    }


    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Kotlin's nullable equals returns false for a missing extra, so a null or unknown type
     * matches neither branch; then no title is set and no data is requested.
     */
    private fun buildContent(){

        //ГОТОВИМ ИНФУ В ЗАВИСИМОСТИ ОТ ТОГО ЧТО ПРИШЛО
        if(intent.getStringExtra("type").equals("author") ) {
            AuthorOrReaderType = "author"
            supportActionBar!!.setTitle(R.string.author_detail_activity_title)
            buildAuthor()
        }
        if(intent.getStringExtra("type").equals("reader") ) {
            AuthorOrReaderType = "reader"
            supportActionBar!!.setTitle(R.string.declaim_detailt_activity_title)
            buildReader()
        }
    }

    /**
     * Without a network only a toast is shown, and the progress bar keeps its current state.
     * Otherwise the author is fetched on a background thread and the UI is built on the main
     * thread.
     */
    private fun buildAuthor(){
        if (!NetworkConn.isNetworkConnected(this)) {
            toast(R.string.no_network)
            return
        }

        doAsync{
            // Запрашиваем данные автора
            val author=AuthorsApi(this@AuthorOrReaderActivity).getAuthor(intent.getLongExtra("id",0))
            uiThread{
                // Если json пустой - то просто уходим
                if (author == null) {
                    toast(R.string.connection_error)
                    return@uiThread
                }
                //Проверка перевернут ли экран
                val orientation=resources.configuration.orientation
                // The orientation is read when the response arrives, not when the request starts;
                // a rotation in between triggers recreate and a fresh request.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    // The bio fragment gets everything it displays through arguments, with
                    // is_landscape marking the side-by-side layout.
                    val bioFragment: Fragment =
                            AuthorReaderBioFragment().apply {
                                arguments=Bundle().apply {
                                    putString("type","author")
                                    putString("bio",author.bio)
                                    putString("name",author.name)
                                    putString("photo",author.photo)
                                    putBoolean("verified",author.verified)
                                    putBoolean("is_landscape",true) //Передаем экран ландшафт или нет
                                }
                            }
                    // commitAllowingStateLoss lets the transaction run even if the activity state
                    // has already been saved by the time the async result arrives.
                    supportFragmentManager.beginTransaction().replace(R.id.bio, bioFragment).commitAllowingStateLoss()


                    // The books fragment gets only the type and the id, so it loads the book list
                    // itself.
                    val booksFragment: Fragment =
                            AuthorReaderBooksFragment().apply {
                                arguments=Bundle().apply {
                                    putString("type","author")
                                    putLong("id",author.id)
                                    putBoolean("is_landscape",true) //Передаем экран ландшафт или нет
                                }
                            }
                    supportFragmentManager.beginTransaction().replace(R.id.books, booksFragment).commitAllowingStateLoss()

                    findViewById<FrameLayout>(R.id.bio).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.books).visibility = View.VISIBLE
                    // The progress bar is hidden only after both containers are visible.
                    longOpsBar.visibility=View.INVISIBLE

                }else{
                    // Only IllegalArgumentException from the adapter setup is caught and shown as
                    // a toast; the pager is made visible and the progress bar hidden in either
                    // case.
                    try {
                        //Передача данных фрагментам
                        with(findViewById<ViewPager>(R.id.pagerMain)) {
                            adapter = AuthorReaderProfileFragmentAdapter(supportFragmentManager, this@AuthorOrReaderActivity, author.bio,"author",
                                    author.id,author.books_count,author.name,author.photo,author.verified)
                        }
                    } catch (e: IllegalArgumentException) {
                        toast(R.string.wrong_try_later)
                    }
                    findViewById<ViewPager>(R.id.pagerMain).visibility = View.VISIBLE
                    longOpsBar.visibility=View.INVISIBLE
                }
            }
        }
    }
    /**
     * Follows the same steps as buildAuthor, using ReadersApi and the "reader" type throughout.
     */
    private fun buildReader(){
        if (!NetworkConn.isNetworkConnected(this)) {
            toast(R.string.no_network)
            return
        }

        doAsync{
            // Запрашиваем данные чтеца
            val reader=ReadersApi(this@AuthorOrReaderActivity).getReader(intent.getLongExtra("id",0))
            uiThread{
                // Если json пустой - то просто уходим
                if (reader == null) {
                    toast(R.string.connection_error)
                    return@uiThread
                }
                //Проверка перевернут ли экран
                val orientation=resources.configuration.orientation
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    val bioFragment: Fragment =
                            AuthorReaderBioFragment().apply {
                                arguments=Bundle().apply {
                                    putString("type","reader")
                                    putString("bio",reader.bio)
                                    putString("name",reader.name)
                                    putString("photo",reader.photo)
                                    putBoolean("verified",reader.verified)
                                    putBoolean("is_landscape",true) //Передаем экран ландшафт или нет
                                }
                            }
                    supportFragmentManager.beginTransaction().replace(R.id.bio, bioFragment).commitAllowingStateLoss()

                    val booksFragment: Fragment =
                            AuthorReaderBooksFragment().apply {
                                arguments=Bundle().apply {
                                    putString("type","reader")
                                    putLong("id",reader.id)
                                    putBoolean("is_landscape",true) //Передаем экран ландшафт или нет
                                }
                            }
                    supportFragmentManager.beginTransaction().replace(R.id.books, booksFragment).commitAllowingStateLoss()

                    findViewById<FrameLayout>(R.id.bio).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.books).visibility = View.VISIBLE
                    longOpsBar.visibility=View.INVISIBLE

                }else{
                    //Передача данных фрагментам
                    with(findViewById<ViewPager>(R.id.pagerMain)) {
                        adapter = AuthorReaderProfileFragmentAdapter(supportFragmentManager, this@AuthorOrReaderActivity,
                                reader.bio, "reader",reader.id,reader.books_count,reader.name,reader.photo, reader.verified)
                    }
                    findViewById<ViewPager>(R.id.pagerMain).visibility = View.VISIBLE
                    longOpsBar.visibility=View.INVISIBLE
                }
            }
        }
    }
}
