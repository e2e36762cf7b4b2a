/*
 * Shows the comments of one book in a paged list, posts new comments and replies, and acts on a
 * single comment through a context menu. onCreate checks the intent extras, binds the views and
 * calls buildContent, which leads to loadCommentsList; that method fetches page 1 on a background
 * thread and installs a fresh CommentsAdapter. A scroll listener then fetches later pages and
 * appends them to the same adapter. The flags load_comments_list and loading, together with page,
 * last_page and total_comments, are shared by these paths, and replyCommentID carries a reply
 * target into the next send. After a send, a delete or a swipe refresh, the code clears
 * load_comments_list, deletes the okhttp cache folder and reloads from page 1.
 */
package com.alvolia.andrapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.simplepass.loading_button_lib.customViews.CircularProgressImageButton

import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.adapters.CommentsAdapter
import com.alvolia.andrapp.api.CommentsApi
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.database.models.UserModel
import com.alvolia.andrapp.objects.comments.Comment
import com.alvolia.andrapp.objects.comments.Comments
import com.alvolia.andrapp.utils.AdsManager
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import com.google.android.material.textfield.TextInputEditText

import java.io.File

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter

import kotlin.io.deleteRecursively

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CommentsActivity : AppCompatActivity() {

    lateinit var swipeToRefresh: SwipeRefreshLayout
    lateinit var longOpsBar: ProgressBar
    lateinit var commentsRecyclerView: RecyclerView
    lateinit var viewManager: LinearLayoutManager
    lateinit var adapter: CommentsAdapter
    lateinit var sendButton: CircularProgressImageButton
    lateinit var commentInput: TextInputEditText
    lateinit var replyMetaBlock: LinearLayout
    lateinit var replyMetaText: TextView

    private lateinit var replyMetaDisable: ImageView
    private lateinit var notifyTextView: TextView
    private lateinit var adsManager: AdsManager

    private var user: UserModel? = null

    /**
     * Stays 0 when the "book_id" extra is missing, because 0 is the default passed to
     * getLongExtra; onCreate treats 0 as a reason to leave.
     */
    var book_id: Long = 0
    /**
     * True once a full load has started; while it is true, loadCommentsList returns at once, so
     * every reload path sets it false first.
     */
    var load_comments_list: Boolean = false
    var comments: Array<Comment>? = null
    /**
     * 0 means a top-level comment; a nonzero value, set from the reply menu item, is passed to add
     * as the comment being answered.
     */
    var replyCommentID: Long = 0

    /**
     * True while a page request is running; the scroll listener starts a new request only when
     * this is false.
     */
    var loading = false
    var page = 1
    var total_comments: Long = 0
    /**
     * Replaced by the server's last_page after the first successful load; until then pages 1 to 4
     * may be requested.
     */
    var last_page: Int = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this)
        setContentView(R.layout.activity_comments)

        adsManager = AdsManager(this)
        val billingOps = BillingOps(this)
        // Ads are set up only when billingOps.check() returns false.
        if (!billingOps.check()) {
            adsManager.init()
            adsManager.setBannerAds(R.id.appodealBannerView)
            adsManager.setBetweenInterstitial()
        }

        // Both "book_id" and "type" are expected; "type" is read again with a non-null assertion
        // when a comment is sent.
        if (!(intent.hasExtra("book_id") && intent.hasExtra("type"))) {
            onBackPressed()
            finish()
        }
        book_id = intent.getLongExtra("book_id", 0)

        if (book_id == 0L) {
            onBackPressed()
            finish()
        }

        swipeToRefresh = findViewById(R.id.swipeToRefresh)
        longOpsBar = findViewById(R.id.longOpsBar)
        notifyTextView = findViewById(R.id.notifTextView)
        commentsRecyclerView = findViewById(R.id.commentsContainer)
        viewManager = LinearLayoutManager(this)
        sendButton = findViewById(R.id.sendComment)
        commentInput = findViewById(R.id.newCommentText)
        replyMetaBlock = findViewById(R.id.replyStatus)
        replyMetaText = findViewById(R.id.replyMess)
        replyMetaDisable = findViewById(R.id.replyDisable)
        user = UserDBHelper(this).read()

        // Long-pressing a list item opens a context menu that onContextItemSelected handles;
        // onDestroy unregisters it again.
        registerForContextMenu(commentsRecyclerView)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // Runs after every view is bound, because loadCommentsList touches the progress bar,
        // notice text, list and refresh layout.
        buildContent()

        // A pull-to-refresh always reloads from page 1, throwing away any pages already appended.
        swipeToRefresh.setOnRefreshListener {
            load_comments_list = false

            // The okhttp folder under the activity's cacheDir is removed so the reload fetches
            // the list again rather than reading it back from that folder.
            val okhttpDir = File("$cacheDir/okhttp")
            okhttpDir.deleteRecursively()
            loadCommentsList()
        }

        // Cancels a pending reply: the reply banner is hidden, and both the stored target and the
        // prefilled input are cleared.
        replyMetaDisable.setOnClickListener {
            replyCommentID = 0
            replyMetaText.text = ""
            replyMetaBlock.visibility = View.GONE
            commentInput.text!!.clear()
        }

        sendButton.setOnClickListener {
            // Only text longer than two characters is sent: "ok" is ignored, "yes" is posted.
            if (commentInput.text.toString().length > 2) {
                sendButton.startAnimation()
                doAsync {
                    // Runs off the UI thread; replyCommentID is 0 for a plain comment or the
                    // chosen comment's id for a reply.
                    val comment = CommentsApi(this@CommentsActivity).add(book_id, intent.getStringExtra("type")!!, commentInput.text.toString(), replyCommentID)
                    uiThread {
                        sendButton.revertAnimation()
                        // On a null result only the button animation is reverted, so the typed
                        // text and reply target stay for another try.
                        if (comment != null) {
                            replyCommentID = 0
                            replyMetaText.text = ""
                            replyMetaBlock.visibility = View.GONE
                            commentInput.text!!.clear()
                            load_comments_list = false

                            val okhttpDir = File("$cacheDir/okhttp")
                            okhttpDir.deleteRecursively()
                            loadCommentsList()
                            hideKeyboard(this@CommentsActivity)
                        }
                    }
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        adsManager.onActivityResume()
    }

    fun buildContent() {
        commentsRecyclerView.setHasFixedSize(false)
        commentsRecyclerView.layoutManager = viewManager
        loadCommentsList()
    }

    /**
     * Starts a full reload: pagination is reset to page 1, the first page is fetched in the
     * background, and a new adapter replaces the old one. load_comments_list is set true at the
     * end, even when offline, so the next call does nothing unless a caller clears it.
     */
    fun loadCommentsList() {
        if (!load_comments_list) {
            page = 1
            total_comments = 0

            loading = true

            if (NetworkConn.isNetworkConnected(this@CommentsActivity)) {
                // During a swipe refresh the refresh layout already shows its own spinner, so the
                // separate progress bar appears only for other loads.
                if (!swipeToRefresh.isRefreshing)
                    longOpsBar.visibility = View.VISIBLE
                notifyTextView.visibility = View.GONE
                commentsRecyclerView.visibility = View.GONE

                doAsync {
                    val commentsData =
                        CommentsApi(this@CommentsActivity).getComments("book", book_id, buildCommentsRequestMap())
                    uiThread {
                        if (commentsData != null) {
                            comments = commentsData.data
                            total_comments = commentsData.total
                            last_page = commentsData.last_page
                            // The adapter receives commentsClicked as its click callback and
                            // total_comments, and it is wrapped in two animation adapters before
                            // being attached.
                            adapter = CommentsAdapter(this@CommentsActivity, comments!!, this@CommentsActivity::commentsClicked, total_comments)
                            val alphaAdapter = AlphaInAnimationAdapter(adapter)
                            commentsRecyclerView.adapter = SlideInBottomAnimationAdapter(alphaAdapter)
                            commentsRecyclerView.addOnScrollListener(setRecycleScrollListener())

                            loading = false
                        }

                        // These steps run whether or not data arrived, so the progress indicators
                        // always stop and the list is shown again.
                        commentsRecyclerView.visibility = View.VISIBLE
                        longOpsBar.visibility = View.GONE
                        swipeToRefresh.isRefreshing = false
                    }
                }
            } else {
                commentsRecyclerView.visibility = View.GONE
                notifyTextView.setText(R.string.no_network)
                notifyTextView.visibility = View.VISIBLE
                longOpsBar.visibility = View.GONE
                swipeToRefresh.isRefreshing = false
            }
            load_comments_list = true
        }
    }

    /**
     * The request carries only the current page number, so callers must set page before calling
     * this.
     */
    private fun buildCommentsRequestMap(): MutableMap<String, String> {
        return mutableMapOf("page" to page.toString())
    }

    /**
     * Detects when the list has been scrolled to its last item and fetches the next page.
     */
    private fun setRecycleScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount: Int = viewManager.childCount
                val totalItemCount: Int = viewManager.itemCount
                val pastVisibleItems: Int = viewManager.findFirstVisibleItemPosition()

                if (!loading) {
                    // The end is reached when the first visible position plus the visible count
                    // covers every item, e.g. 14 + 6 >= 20.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount)
                        // A further page is fetched only while the loaded count does not exceed
                        // total_comments and page is below last_page; with last_page 5, no request
                        // is made once page reaches 5.
                        if (totalItemCount <= total_comments && page < last_page) {
                            loading = true
                            // Shared by the background block and the uiThread block; it stays null
                            // when the device is offline.
                            var commentsData: Comments? = null
                            doAsync {
                                // page is raised before buildCommentsRequestMap reads it, so the
                                // request asks for the next page.
                                page++
                                if (NetworkConn.isNetworkConnected(this@CommentsActivity)) {
                                    commentsData =
                                        CommentsApi(this@CommentsActivity).getComments(
                                            "book",
                                            book_id,
                                            buildCommentsRequestMap()
                                        )
                                }

                                uiThread {
                                    if (commentsData != null) {
                                        // New items are appended both to the activity's array and
                                        // to the adapter, and notifyDataSetChanged is called on
                                        // the outer wrapping adapter attached to the list.
                                        comments = comments!! + commentsData!!.data
                                        total_comments = commentsData!!.total
                                        last_page = commentsData!!.last_page
                                        adapter.addData(commentsData!!.data)
                                        commentsRecyclerView.adapter!!.notifyDataSetChanged()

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
     * Hides the soft keyboard; a temporary View supplies a window token when nothing has focus.
     */
    private fun hideKeyboard(activity: Activity) {
        val imm =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        // The adapter supplies the id and position of the comment whose menu was opened; when
        // either is null, no action runs.
        val commentID = adapter.getCommentId()
        val commentPos = adapter.getPosition()

        // When offline, a toast is shown and no menu action runs.
        if (!NetworkConn.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show()
            return super.onContextItemSelected(item)
        }

        if (commentID != null && commentPos != null && item != null) {
            when (item.itemId) {
                R.id.comment_remove -> {
                    val dialog = MaterialDialog(this)
                    dialog.message(R.string.are_u_sure)
                    dialog.positiveButton(R.string.yes) {
                        // The delete runs in the background; afterwards a toast is shown, the list
                        // reloads from page 1 and the dialog is closed.
                        dialog.doAsync {
                            CommentsApi(this@CommentsActivity).delete(commentID)

                            uiThread {
                                val toast = Toast.makeText(this@CommentsActivity, R.string.comments_deleted, Toast.LENGTH_SHORT)
                                toast.show()
                                load_comments_list = false

                                val okhttpDir = File("$cacheDir/okhttp")
                                okhttpDir.deleteRecursively()
                                loadCommentsList()
                                it.cancel()
                            }
                        }
                    }
                    dialog.negativeButton(R.string.no) {
                        it.cancel()
                    }
                    dialog.show()
                }
                R.id.comment_reply -> {
                    // The author's full name is shown in the reply banner and prefilled as "Name,
                    // ", with the cursor placed after the comma and space.
                    val commentObject = adapter.getCommentObject(commentPos)
                    replyCommentID = commentID
                    replyMetaText.text = commentObject.comment_author["author_full_name"]
                    replyMetaBlock.visibility = View.VISIBLE
                    val replyText =
                        commentObject.comment_author["author_full_name"] as String + ", "
                    commentInput.setText(replyText)
                    commentInput.setSelection(replyText.length)
                    commentInput.requestFocus()
                }
                R.id.comment_edit -> {
                    // Editing happens in CommentEditActivity, which receives the comment id; this
                    // activity then finishes.
                    val intent = Intent(this, CommentEditActivity::class.java)
                    intent.putExtra("comment_id", commentID)
                    startActivity(intent)
                    finish()
                }
                R.id.comment_strike -> {
                    val dialog = MaterialDialog(this)
                    dialog.message(R.string.comments_send_strike_message)
                    dialog.positiveButton(R.string.yes) {
                        dialog.doAsync {
                            // A strike report only shows a toast afterwards; the list is not
                            // reloaded.
                            CommentsApi(this@CommentsActivity).strike(commentID)

                            uiThread {
                                val toast = Toast.makeText(this@CommentsActivity, R.string.comments_send_strike, Toast.LENGTH_SHORT)
                                toast.show()
                                it.cancel()
                            }
                        }
                    }
                    dialog.negativeButton(R.string.no) {
                        it.cancel()
                    }
                    dialog.show()
                }
            }
        }

        // Every branch, including the handled ones, ends by returning the superclass result.
        return super.onContextItemSelected(item)
    }

    /**
     * Passed to CommentsAdapter as its click callback; its body is empty, so a click does nothing.
     */
    fun commentsClicked(comment: Comment) {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ads manager set up in onCreate and undoes the context menu registration
        // made there.
        adsManager.deInit()
        unregisterForContextMenu(commentsRecyclerView)
    }
}
