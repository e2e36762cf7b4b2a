/*
 * Runs a login screen that signs a user in either with an email and password or through Google,
 * and then opens BasicActivity. Both paths share one sequence: a UserApi call on a background
 * thread, then BillingOps.fullCheck and UserSyncProcessing.sync on a second background thread,
 * then BasicActivity starts and this screen finishes. The Google path runs signIn first, which
 * builds googleSignInClient. Results then arrive either through a task listener or through
 * onActivityResult, and both lead into handleSignInResult. A connectivity receiver is registered
 * in onCreate and unregistered in onDestroy. When the device is offline and a saved token exists,
 * it skips login. Progress dialogs are collected in dialogs so that onDestroy can cancel any still
 * on screen.
 */
package com.alvolia.andrapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.andrapp.utils.BillingOps
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import kotlin.io.deleteRecursively
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LoginActivity : AppCompatActivity() {
    /**
     * Request code that tags the interactive Google sign-in; onActivityResult only handles results
     * carrying this same value, so both startActivityForResult calls must pass it.
     */
    private val RC_SIGN_IN = 32177
    // Network check
    private lateinit var networkStateReceiver : NetworkStateReceiver

    // api
    lateinit var userApi :  UserApi

    // google sign in
    private lateinit var googleSignInClient : GoogleSignInClient
    /**
     * Set on the first sign-in result and never reset, so each instance of this screen handles at
     * most one failed Google result: the interactive sign-in that a failure starts again is not
     * restarted a second time. Successful results are always handled.
     */
    private var signInProcessed = false

    // dialogs to close when the activity is destroyed
    val dialogs = ArrayList<MaterialDialog>()


    // google sign-in button
    private lateinit var btnGoogle : Button


    // Custom NetworkStateReceiver to track network changes
    inner class NetworkStateReceiver : BroadcastReceiver() {
        /**
         * Ignores null intents and any other action, so only connectivity changes reach
         * onNetworkAvailabilityChanged; because CONNECTIVITY_ACTION is a sticky broadcast,
         * registering usually delivers the current state at once.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null)
                return
            if (intent.action != ConnectivityManager.CONNECTIVITY_ACTION) return
            onNetworkAvailabilityChanged()
        }
    }

    // This callback is invoked when the Activity is created.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this)
        this.setContentView(R.layout.activity_login)
        val imageView: ImageView = findViewById(R.id.imageView)

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            imageView.setImageResource(R.drawable.headerbubles)
        } else {
            imageView.setImageResource(R.drawable.ic_headerbubles)
        }


        // create to track network state
        networkStateReceiver = NetworkStateReceiver()
        // Paired with unregisterReceiver in onDestroy; registering twice without unregistering
        // would leak the receiver.
        registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        userApi = UserApi(this)
        // delete cache
        File(this.getCacheDir().toString() + File.separator + "okhttp").deleteRecursively()

        // check maintaince date
        val cachePreferences = this.getSharedPreferences(
            "AppCache",
            Context.MODE_PRIVATE
        )
        // Stored as epoch milliseconds; the default 0 is always in the past, so the alert appears
        // only while a stored time lies ahead, e.g. a value one hour from now shows it and one
        // from yesterday does not.
        val serverMaintaince = cachePreferences.getLong("server_maintaince", 0)
        if (serverMaintaince > System.currentTimeMillis()) {
            val maintaince_str = this.getString(R.string.maintaince_snack)
            alert(maintaince_str).show()
        }
        // inputs
        val etEmail : TextInputLayout = findViewById(R.id.loginEmail)
        val etPasswd : TextInputLayout = findViewById(R.id.loginPassword)

        // buttons

        val forgotPasswd : TextView = findViewById(R.id.ForgotPASSWD)
        val btnLogin : Button = findViewById(R.id.LoginBTN)
        btnGoogle = findViewById(R.id.GoogleLoginBTN)
        val btnRegister : TextView = findViewById(R.id.RegisterBTN)


        forgotPasswd.setOnClickListener {
            val intt = Intent(this, ForgotPassActivity::class.java)
            startActivity(intt)
        }

        btnRegister.setOnClickListener{
            val intt = Intent(this, RegistrationActivity::class.java)
            startActivity(intt)
        }

        // Login button logic
        btnLogin.setOnClickListener {

            // Both fields are trimmed first, so surrounding spaces neither count toward the length
            // check nor reach the server; the !! assumes the layouts hold an EditText.
            var email = etEmail.editText!!.text.toString().trim()
            var password= etPasswd.editText!!.text.toString().trim()
            // Each trimmed value must exceed three characters, so "abc" is rejected and "abcd"
            // passes; only then is the email format checked.
            if(email.length > 3 && password.length > 3) {
                val isEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()
                if(isEmail){
                    // now server
                    etEmail.editText!!.setBackgroundTintList(this.resources.getColorStateList(R.color.text_input_tint))
                    // spawn login thread
                    var THREAD_RESULT : Boolean = false
                    var progressDialog : MaterialDialog? = null
                    // attemp to spawn spinner
                    if (!isFinishing) {
                        progressDialog = MaterialDialog(this).apply {
                            title(R.string.signing_in)
                            message(R.string.please_wait)
                            setCanceledOnTouchOutside(false)
                            show()
                        }
                        dialogs.add(progressDialog)
                    }
                    // The same handler serves both background steps, so a failure in auth or in
                    // the sync closes the one dialog and shows one message.
                    val showConnectionError = connectionError(progressDialog)
                    try{
                        doAsync(showConnectionError) {
                            // A false result means rejected credentials and leads to the
                            // incorrect-login toast rather than to the connection error.
                            THREAD_RESULT = userApi.auth(email, password)
                            uiThread {
                                if(THREAD_RESULT){
                                    progressDialog?.message(R.string.synchronization)
                                    // Billing check and sync run in order on one thread; the next
                                    // screen starts only after both return, and finish removes the
                                    // login screen from the back stack.
                                    doAsync(showConnectionError) {
                                        BillingOps(this@LoginActivity).fullCheck()
                                        UserSyncProcessing(this@LoginActivity).sync()
                                        progressDialog?.cancel()
                                        uiThread {
                                            startActivity(Intent(this@LoginActivity, BasicActivity::class.java))
                                            finish()
                                        }
                                    }
                                }
                                else{
                                    progressDialog?.cancel()
                                    Toast.makeText(this@LoginActivity, getString(R.string.incorrect_login_pass), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    catch(e : RuntimeException){
                        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    catch (e : TimeoutException){
                        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    catch (e : ExecutionException){
                        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }
                else{
                    etEmail.editText!!.setBackgroundTintList(this.resources.getColorStateList(R.color.remove_red))
                    Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                }
            }

            else{
                Toast.makeText(this, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show()
            }

        }

        // google sign in
        btnGoogle.setOnClickListener {
            // The button is hidden to block repeated taps while sign-in runs; handleSignInResult
            // makes it visible again as its first step.
            Toast.makeText(this, getString(R.string.google_sign_in_attemp), Toast.LENGTH_SHORT).show()
            signIn()
            btnGoogle.visibility = View.INVISIBLE
        }


    }

    // Receives the result of the Google sign-in intent
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Wrapped so that a RuntimeException from the base class cannot stop the Google result
        // handling below.
        try{
            super.onActivityResult(requestCode, resultCode, data)
        }
        catch(e : RuntimeException){
            // silent
        }

        try{
            // Only results tagged with RC_SIGN_IN are treated as Google sign-in; a lateinit
            // property read before assignment ends in an error toast instead of a crash.
            if (requestCode == RC_SIGN_IN) {
                // The Task returned from this call is always completed, no need to attach a listener.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            }
        }
        catch(e: kotlin.UninitializedPropertyAccessException){
            Toast.makeText(this, R.string.error_conn_to_google, Toast.LENGTH_SHORT).show()
        }
    }

    private fun getGSO() :GoogleSignInOptions{
        // The ID token is requested for the server client id from resources; handleSignInResult
        // sends that token to gauth.
        return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_oauth_server_client_id))
                .requestEmail()
                .build()
    }
    // Google sign in handle intents. Create intent and init
    private fun signIn() {
        // The client is rebuilt on each tap; the failure branch of handleSignInResult reads it to
        // start the interactive sign-in.
        googleSignInClient = GoogleSignIn.getClient(this, getGSO())
        // The two conditions exclude each other: API 23 and below first try a silent sign-in,
        // whose failure lets handleSignInResult fall back to the interactive intent, while newer
        // versions go straight to the intent.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            googleSignInClient.silentSignIn().addOnCompleteListener { task -> handleSignInResult(task) }
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val signInIntent = googleSignInClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    /**
     * For the background work of a sign-in: a failure there never reaches the catches around it,
     * so this closes [dialog] and shows their message.
     */
    private fun connectionError(dialog: MaterialDialog?): (Throwable) -> Unit = {
        runOnUiThread {
            dialog?.cancel()
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show()
        }
    }

    // Handles the Google sign-in result.
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        // Runs for every result, including ignored ones, so the button never stays hidden.
        btnGoogle.visibility = View.VISIBLE
        // Trace on API 23: silent sign-in fails, signInProcessed is still false, so it becomes
        // true and the interactive intent starts; if that intent also fails, this check returns
        // and nothing restarts.
        if(signInProcessed && !completedTask.isSuccessful)
            return
        signInProcessed = true
        try {
            if(completedTask.isSuccessful){
                // on success try to get acc and log in. If else-situation call oauth again and interrupt program flow
                val account = completedTask.getResult(ApiException::class.java)
                if (account != null) {
                    var THREAD_RESULT : Boolean = false
                    // If gauth returns false, nothing else happens and the user stays on this
                    // screen with the Google button shown.
                    doAsync {
                        THREAD_RESULT = userApi.gauth(account.idToken.toString())
                        uiThread {
                            if(THREAD_RESULT){
                                var progressDialog : MaterialDialog? = null
                                // attemp to spawn spinner
                                if (!isFinishing) {
                                    progressDialog = MaterialDialog(this@LoginActivity).apply {
                                        title(R.string.synchronization)
                                        message(R.string.please_wait)
                                        setCanceledOnTouchOutside(false)
                                        show()
                                    }
                                    dialogs.add(progressDialog)
                                }
                                // Same follow-up as the email path: billing check, sync, then
                                // BasicActivity and finish.
                                doAsync(connectionError(progressDialog)) {
                                    BillingOps(this@LoginActivity).fullCheck()
                                    UserSyncProcessing(this@LoginActivity).sync()
                                    progressDialog?.cancel()
                                    uiThread {
                                        startActivity(Intent(this@LoginActivity, BasicActivity::class.java))
                                        finish()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else{
                // start the interactive sign-in intent
                val signInIntent = googleSignInClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
        } catch (e: ApiException) {
            Toast.makeText(this,  getString(R.string.error_conn_to_google), Toast.LENGTH_SHORT).show()
        } catch (e: UninitializedPropertyAccessException) {
            Toast.makeText(this, R.string.error_conn_to_google, Toast.LENGTH_SHORT).show()
        }
    }

    // Without network, open the app directly if a saved token exists on this device
    private fun onNetworkAvailabilityChanged () {
        // Acts only when offline; online changes leave the screen alone.
        if ( !NetworkConn.isNetworkConnected(this) ) {
            val sp = this.getSharedPreferences(
                "AppCache",
                Context.MODE_PRIVATE
            )
            val apikey = sp.getString("jwt", "")!!
            // A missing key yields the default, whose length fails this check; any stored token
            // longer than fifteen characters counts as a saved login and opens the app.
            if(apikey.length > 15){
                startActivity(Intent(this, BasicActivity::class.java))
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate; skipping it would leak the receiver.
        unregisterReceiver(networkStateReceiver)
        // Only dialogs still showing are cancelled; the list is never cleared, so closed dialogs
        // simply stay in it.
        if(dialogs.size > 0){
            for(element in dialogs){
                if(element.isShowing)
                    element.cancel()
            }
        }
    }
}
