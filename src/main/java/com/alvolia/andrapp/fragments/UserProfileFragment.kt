/*
 * Shows the signed-in user's profile and subscription on a pull-to-refresh screen and offers
 * sign-out. onCreateView inflates the layout, treats its root as the SwipeRefreshLayout and calls
 * loadProfile; each swipe resets the loaded flag, deletes the okhttp cache folder and calls
 * loadProfile again. loadProfile hides the profile block, reads the user and billing data on a
 * background thread, then fills the views, wires the buttons and ends both spinners on the UI
 * thread. The isProfileLoaded flag blocks repeat loads until a swipe clears it.
 */
package com.alvolia.andrapp.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.LoginActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.SubsListActivity
import com.alvolia.andrapp.api.BillingApi
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.objects.user.User
import com.alvolia.andrapp.support.OnboardLerning
import com.alvolia.andrapp.utils.NetworkConn
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.jetbrains.anko.uiThread
import org.joda.time.format.DateTimeFormat
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * When onbLearn is given, its run is called with a fixed key after every load.
 */
class UserProfileFragment(val onbLearn: OnboardLerning? = null) : Fragment() {
    private lateinit var frg: View
    lateinit var container: ViewGroup
    /**
     * Becomes true as soon as loadProfile starts its background work, not when that work finishes;
     * only the refresh listener sets it back to false.
     */
    private var isProfileLoaded = false
    lateinit var longOpsBar: ProgressBar
    lateinit var swipeToRefresh: SwipeRefreshLayout

    @SuppressLint("ResourceType")
    override fun onCreateView(inflater: LayoutInflater, mcontainer: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The root of profile_layout must be a SwipeRefreshLayout, because it is cast to one below
        // and the cast throws otherwise.
        frg = inflater.inflate(R.layout.profile_layout, null)

        // With no container, no listeners are set and the fragment has no view.
        if (mcontainer == null) return null

        // Every later context lookup, including those in the async callbacks, goes through
        // container.context.
        this.container = mcontainer
        longOpsBar = frg.findViewById(R.id.longOpsBar)
        swipeToRefresh = frg as SwipeRefreshLayout

        loadProfile()

        swipeToRefresh.setOnRefreshListener {
            // Cleared first because loadProfile returns at once while the flag is true.
            isProfileLoaded = false

            // Clear Okhttp cach

            val cacheDir = container.context.cacheDir
            File((cacheDir.toString() + "/okhttp")).deleteRecursively()

            loadProfile()

        }

        return frg
    }

    private fun loadProfile() {

        if (isProfileLoaded) return

        val profileBlock: LinearLayout = frg.findViewById(R.id.profile_block)
        val userpicImg: CircleImageView = frg.findViewById(R.id.profile_image)
        val fullnameTxt: TextView = frg.findViewById(R.id.profile_fullname)
        val nameTxt: TextView = frg.findViewById(R.id.profile_name)
        val emailTxt: TextView = frg.findViewById(R.id.profile_email)
        val billingTxt: TextView = frg.findViewById(R.id.subscribeInfo)
        val subsBtn: Button = frg.findViewById(R.id.subsBtn)
        val signOutBtn: Button = frg.findViewById(R.id.signOut)

        // Set elements visibility

        profileBlock.visibility = View.GONE
        // During a swipe, the SwipeRefreshLayout already shows its own spinner, so the progress
        // bar appears only for non-swipe loads.
        if (!swipeToRefresh.isRefreshing)
            longOpsBar.visibility = View.VISIBLE

        // Load profile info

        doAsync {

            val userApi = UserApi(container.context)

            var profile: User? = null

            val dbHelper = UserDBHelper(container.context)
            // Billing is fetched on every load whether or not a user is stored; a null result
            // skips the whole subscription section.
            val billing = BillingApi(container.context).get()
            // A stored user always wins, and the network is asked only when none is stored and
            // netStatus is not "unknown"; a first start with no stored user and an "unknown"
            // status leaves profile null and shows the error toast.
            val storedUser = dbHelper.read()

            if (storedUser == null) {
                if (NetworkConn.netStatus(container.context) != "unknown") profile = userApi.getMe()
            } else profile = storedUser.toDataObject()

            uiThread {

                // Init profile data

                if (profile == null) {
                    // Reading resources throws IllegalStateException if the fragment is no longer
                    // attached when this callback runs, so the toast is skipped in that case.
                    try {
                        Toast.makeText(container.context, resources.getString(R.string.network_error), Toast.LENGTH_SHORT).show()
                    } catch (i: java.lang.IllegalStateException) {
                    }
                } else {

                    // The photo is requested only when connected; otherwise the image view keeps
                    // its layout default.
                    if (NetworkConn.isNetworkConnected(container.context)) {
                        try {
                            Glide.with(container.context).load(profile!!.photo)
                                    .apply { RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC) }
                                    .into(userpicImg)
                        } catch (e: IllegalArgumentException) {
                        }
                    }

                    // profile is a captured var, so it needs !! even inside the non-null branch.
                    fullnameTxt.text = profile!!.full_name
                    nameTxt.text = profile!!.name
                    emailTxt.text = profile!!.email
                }

                // Logout functionality

                signOutBtn.setOnClickListener {

                    MaterialDialog(container.context).show {
                        title(R.string.sign_out)
                        message(R.string.sute_sign_out_q)
                        positiveButton(R.string.yes) { dialog ->

                            try {
                                // Removing the stored jwt and signing out of Google run on a
                                // background thread, and get blocks the UI thread for up to 15
                                // seconds while waiting for that work.
                                val googleSignOutAsync = doAsyncResult {
                                    container.context.getSharedPreferences("AppCache", android.content.Context.MODE_PRIVATE).edit().remove("jwt").apply()
                                    try {
                                        // GOOGLE LOGOUT
                                        GoogleSignIn.getClient(container.context, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.google_oauth_server_client_id)).requestEmail().build()).signOut()
                                    } catch (_: IllegalStateException) {
                                    } catch (_: ApiException) {
                                    }
                                    true
                                }
                                googleSignOutAsync.get(15, TimeUnit.SECONDS)

                            } catch (_: RuntimeException) {
                            } catch (_: ExecutionException) {
                            }

                            // The login screen opens whether or not sign-out succeeded, and these
                            // flags clear the task so back does not return here.
                            val intent = Intent(container.context, LoginActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            container.context.startActivity(intent)
                        }
                        negativeButton(R.string.no)
                    }
                }

                if (billing != null) {

                    // expire is parsed as yyyy-MM-dd HH:mm:ss, and only its date part is kept for
                    // display.
                    val subscribeDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(billing.expire).toLocalDate()

                    subsBtn.setOnClickListener {
                        startActivity(Intent(container.context, SubsListActivity::class.java))
                    }

                    // The plan named "free" shows only its localized name; other plans add the
                    // expiry date, as dd.MM.yyyy when the ISO 639-2 language code is "rus" and as
                    // dd/MM/yyyy otherwise.
                    if (billing.name.equals("free")) {
                        if (Locale.getDefault().isO3Language == "rus") billingTxt.text = "${billing.name_ru}"
                        if (Locale.getDefault().isO3Language != "rus") billingTxt.text = "${billing.name_en}"
                    } else {
                        if (Locale.getDefault().isO3Language == "rus") billingTxt.text = "${billing.name_ru}, подписка до ${subscribeDate.toString("dd.MM.yyyy")}"
                        if (Locale.getDefault().isO3Language != "rus") billingTxt.text = "${billing.name_en}, subscribed till ${subscribeDate.toString("dd/MM/yyyy")}"
                    }
                }

                // Runs in every branch, so the spinner hides and the block reappears even when
                // profile is null.
                longOpsBar.visibility = View.GONE
                profileBlock.visibility = View.VISIBLE

                try {
                    // The onboarding step starts only after the profile views are visible.
                    if (onbLearn != null) onbLearn.run("basic_activity_profile")
                } catch (m: java.lang.IllegalStateException) {
                }
                // Stops the swipe spinner; it has no visible effect when no swipe was in progress.
                swipeToRefresh.isRefreshing = false
            }
        }
        // Set synchronously, before the background task completes.
        isProfileLoaded = true
    }

    /**
     * The profile is not reloaded on resume; it loads only in onCreateView and on swipe.
     */
    override fun onResume() {
        super.onResume()
    }

}
