/*
 * Robolectric tests that drive the app's account flows end to end: start-up routing, deep links,
 * email and Google sign-in, registration, password reset, the profile tab and editor, install
 * referrals, and sync of the local database. Each test gets a new server from AppHost.start, and
 * tearDown stops it. Screens are launched through AppHost, fields are filled and buttons clicked
 * on the test thread, and results are checked in three places: the "AppCache" preferences, the
 * server's store and the local database helpers. Started intents are drained with nextScreen.
 * signInAndSync gives a launched, signed-in and synced state, with a hook to plant data before
 * sync runs.
 */
package com.alvolia.andrapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.database.helpers.AuthorsDBHelper
import com.alvolia.andrapp.database.helpers.BooksBDHelper
import com.alvolia.andrapp.database.helpers.GenresDBHelper
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.helpers.ListenedBooksDBHelper
import com.alvolia.andrapp.database.helpers.ReadersDBHelper
import com.alvolia.andrapp.database.helpers.TracksDBHelper
import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.alvolia.andrapp.database.helpers.UserOptionsDBHelper
import com.alvolia.andrapp.database.helpers.UserSavedPositionDBHelper
import com.alvolia.andrapp.database.models.BookModel
import com.alvolia.andrapp.database.models.UserModel
import com.alvolia.andrapp.database.models.UserOptionsModel
import com.alvolia.andrapp.database.models.UserSavedPositionModel
import com.alvolia.andrapp.database.ops.DBContract
import com.alvolia.andrapp.support.UserProfileEditActivity
import com.alvolia.andrapp.support.UserSyncProcessing
import com.alvolia.stubserver.PositionRec
import com.alvolia.stubserver.StubServer
import com.alvolia.stubserver.StubStore
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Jobs A1–A10: start-up, sign-in, registration, password reset, profile, referral and sync. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * app is shared through AppHost for the whole class; server is assigned again before every
     * test, so each test sees only the instance its own setUp created.
     */
    private val app = AppHost.app
    private lateinit var server: StubServer

    /**
     * Pairs with tearDown: every start here has a matching stop, including when the test body
     * throws.
     */
    @Before fun setUp() { server = AppHost.start() }
    @After fun tearDown() { server.stop() }

    /**
     * "AppCache" holds the state these tests check: jwt, the DBV database version,
     * server_maintaince, referer_code and allow_bkm_player.
     */
    private fun cache() = app.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
    /**
     * A missing token reads as "", so assertEquals("", jwt()) is how the tests express being
     * signed out.
     */
    private fun jwt() = cache().getString("jwt", "")!!
    /**
     * The !! makes an unknown email throw, so a test that reads a user it expects to exist fails
     * right there.
     */
    private fun user(email: String = "listener@example.com") = server.store.userByEmail(email)!!
    private fun str(id: Int) = app.getString(id)
    /**
     * Sets the EditText inside the TextInputLayout, which is where the screens read their input;
     * the !! throws if the layout has no EditText.
     */
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<TextInputLayout>(id).editText!!.setText(text)
    /**
     * performClick runs the view's listener synchronously, so only work the listener moves to
     * another thread needs a waitFor afterwards.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Null until a toast is shown after the last ShadowToast.reset, which lets a waitFor condition
     * compare it directly with a string.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Short class name of the started component, e.g. ".../BasicActivity" gives "BasicActivity";
     * throws for an intent that has no component.
     */
    private val Intent.screen get() = component!!.className.substringAfterLast('.')

    /** The next screen of this app that was started (the permission request is the system's). */
    private fun nextScreen(): Intent? {
        // Loops because intents of other packages are skipped one at a time; returns null once
        // AppHost has no started intent left.
        while (true) {
            val i = AppHost.nextStarted() ?: return null
            // An intent without a component gives a null package name, which is never equal to the
            // app's, so it is skipped as well.
            if (i.component?.packageName == app.packageName) return i
        }
    }

    /** Starts the launcher screen and answers its permission request as the user does. */
    private fun splash(intent: Intent = Intent(), grant: Boolean = true): SplashActivity {
        val splash = AppHost.launch(SplashActivity::class.java, intent)
        // When the splash requested nothing there is nothing to answer, and it is returned as it
        // is.
        val request = shadowOf(splash).lastRequestedPermission ?: return splash
        // Granting in the shadow application first keeps later permission checks in line with the
        // result delivered below.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Builds one result per requested permission, all granted or all denied; e.g. two storage
        // permissions give [GRANTED, GRANTED].
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        return splash
    }

    private fun launchedScreens(splash: Activity): List<Intent> {
        // The splash finishes once it has routed. A 20 s limit bounds the wait, and running out of
        // time fails the assertion.
        assertTrue(AppHost.waitFor(20000) { splash.isFinishing })
        // toList drains until nextScreen returns null, so the queue is also empty for whatever the
        // test checks next.
        return generateSequence { nextScreen() }.toList().reversed()  // nextScreen gives the latest first
    }

    /** Reads the backend replacement's data while the app may be writing to it. */
    private fun <T> store(read: StubStore.() -> T): T = synchronized(server.store) { server.store.read() }

    /** Launches the app (its migrations run), then signs in and syncs as LoginActivity does after the sign-in button. */
    private fun signInAndSync(email: String = "listener@example.com", password: String = "listen123", beforeSync: () -> Unit = {}) {
        // Order matters: start-up runs before the token is set, and beforeSync runs between
        // sign-in and sync, so the data it plants is what sync finds.
        launchedScreens(splash())
        AppHost.signIn(email, password)
        beforeSync()
        UserSyncProcessing(app).sync()
    }

    private fun tokenSignedAt(millis: Long): String {
        // Swaps the store's clock so signToken stamps the given time, e.g. now minus 40 days for
        // an expired token. The finally block restores the clock even when signing throws.
        val clock = server.store.clock
        server.store.clock = { millis }
        try { return server.store.signToken(user()) } finally { server.store.clock = clock }
    }

    // A1 ------------------------------------------------------------------------------------------

    @Test
    fun launchSignedInRunsMigrationsAndOpensMainScreen() {
        // With a token stored before launch, the splash routes to the main screen rather than to
        // sign-in.
        AppHost.signIn()
        val screens = launchedScreens(splash())
        // Exactly one screen is expected; a sign-in screen started on the way would make the list
        // longer.
        assertEquals(listOf("BasicActivity"), screens.map { it.screen })
        // DBV in AppCache records the version the migrations reached; the default 0 stands for
        // never migrated.
        assertEquals(DBContract.DB_VERSION, cache().getInt("DBV", 0))
        // The fresh database holds every table, the books table with the columns of the last migration.
        assertTrue(names("SELECT name FROM sqlite_master WHERE type='table'", 0).containsAll(listOf("users", "readers",
            "authors", "books", "tracks", "jwt_token", "user_saved_position", "genres", "listened_books", "user_options")))
        assertTrue(names("PRAGMA table_info(books)", 1).containsAll(listOf("author_name", "reader_name", "for_subscribers", "series_id")))
    }

    @Test
    fun tablesMissingFromTheFileAreMadeOnFirstUse() {
        // the file made by one helper alone, before the start-up's migrations ran
        UserDBHelper(app).read()
        // Each helper must make its own table on first use of a file that only UserDBHelper has
        // touched; empty results show the tables exist.
        assertTrue(AuthorsDBHelper(app).readAll().isEmpty())
        assertTrue(ReadersDBHelper(app).readAll().isEmpty())
        assertTrue(GenresDBHelper(app).readAll().isEmpty())
        assertTrue(ListenedBooksDBHelper(app).readAll().isEmpty())
        // insert reports success as a Boolean, and the read that follows confirms the row was
        // stored under id 1001.
        assertTrue(UserOptionsDBHelper(app).insert(UserOptionsModel(1001, 1, 1, 0, "high", "high", "low", 0)))
        assertNotNull(UserOptionsDBHelper(app).read(1001))
        // and a book keeps its 18+ mark
        BooksBDHelper(app).count()
        BooksBDHelper(app).insert(BookModel(106, 13, "", 23, "", "Orbit of Glass", "orbit-of-glass", "", "", 0, 0.0, 1,
            "2023-07-01 10:00:00", 2, series_name = "", series_num = 0.0, series_id = 0, genres_ids = "3", comments_count = 0))
        // The 18+ mark must come back unchanged through the table the helper created itself.
        assertEquals(1, BooksBDHelper(app).read(106)!!.plus_18)
    }

    /** Column [col] of a query on the app's database, read through one of its helpers. */
    private fun names(sql: String, col: Int): Set<String> = JWTDBHelper(app).readableDatabase.use { db ->
        db.rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) c.getString(col) else null }.toSet() }
    }

    @Test
    fun launchMigratesAnOlderDatabase() {
        // a version-7 database: its books table has none of the version-8 columns
        JWTDBHelper(app).writableDatabase.use { it.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, title TEXT)") }
        // commit writes synchronously, so the splash launched next already reads version 7.
        cache().edit().putInt("DBV", 7).commit()
        launchedScreens(splash())
        // Waits because the stored version may move from 7 to 8 after the splash has routed.
        assertTrue(AppHost.waitFor(20000) { cache().getInt("DBV", 0) == 8 })
        assertTrue(names("PRAGMA table_info(books)", 1).containsAll(listOf("author_name", "reader_name")))
        // a stored version behind columns that already exist: the duplicate column ends the run at the current version
        cache().edit().putInt("DBV", 7).commit()
        // Second run, with DBV at 7 again while the columns already exist.
        launchedScreens(splash())
        // No wait here: the version is expected to be back at 8 as soon as the splash has routed.
        assertEquals(8, cache().getInt("DBV", 0))
    }

    @Test
    fun launchRoutesByTokenAndPushExtras() {
        // a token past the 29-day leeway, met by a request in use: one refresh call renews it first
        val stale = tokenSignedAt(System.currentTimeMillis() - 40 * 86_400_000L)
        // 40 × 86,400,000 ms is 40 days back, beyond the 29-day leeway.
        cache().edit().putString("jwt", stale).commit()
        // The app's request log goes to System.out, which is redirected into this buffer so
        // refresh calls can be counted. The PrintStream flushes on each line.
        val log = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(log, true))
        // finally puts System.out back even when getMe throws or returns null.
        try { assertEquals("listener", UserApi(app).getMe()!!.name) } finally { System.setOut(out) }
        // Exactly one line mentions /auth/refresh: the stale token was renewed once before getMe
        // went through.
        assertEquals(1, log.toString().lines().count { "/auth/refresh" in it })
        // The new token differs from the stale one, and its second verify value, compared with now
        // in seconds, lies in the future.
        assertTrue(jwt() != stale && server.store.verifyToken(jwt())!!.second > System.currentTimeMillis() / 1000)
        // no token, an expired one (past the 29-day leeway) and a malformed one: the sign-in screen
        for (token in listOf("", tokenSignedAt(System.currentTimeMillis() - 40 * 86_400_000L), "not-a-jwt")) {
            // commit before each launch, so every pass routes on its own token.
            cache().edit().putString("jwt", token).commit()
            // single() also fails if the splash started more than one screen.
            assertEquals("LoginActivity", launchedScreens(splash()).single().screen)
        }
        // a token 30 days old is inside the leeway: the server checks it and the renewed token it sends is kept
        val old = tokenSignedAt(System.currentTimeMillis() - 30 * 86_400_000L)
        // 30 days old: past its own lifetime but still inside the 29-day leeway, unlike the 40-day
        // tokens above.
        cache().edit().putString("jwt", old).commit()
        assertEquals("BasicActivity", launchedScreens(splash()).single().screen)
        // The token the server sent back replaced the old one and has not expired.
        assertTrue(jwt() != old && server.store.verifyToken(jwt())!!.second > System.currentTimeMillis() / 1000)

        // A fresh sign-in, so the push-extra cases start from a known valid token.
        AppHost.signIn()
        // The push extra arrives as the String "104"; BookActivity receives it as a Long extra,
        // checked below.
        val book = launchedScreens(splash(Intent().putExtra("book_id", "104"))).single()
        assertEquals("BookActivity", book.screen)
        assertEquals(104L, book.getLongExtra("book_id", 0))
        // news_id without book_id opens the news alone
        val news = launchedScreens(splash(Intent().putExtra("news_id", "2")))
        // Only the news screen is started, not the main screen before it.
        assertEquals(listOf("NewsActivity"), news.map { it.screen })
        assertEquals("2", news[0].getStringExtra("news_id"))
    }

    @Test
    fun launchDuringMaintenanceOrWithoutPermission() {
        AppHost.signIn()
        // Switched on after sign-in, so the stored token is already valid when the splash checks
        // it.
        server.maintenance = true
        // auth/check answers "0" in maintenance, which counts as a valid token: the main screen opens
        assertEquals("BasicActivity", launchedScreens(splash()).single().screen)
        // server_maintaince is stored as a time in milliseconds that is still ahead of now.
        assertTrue(cache().getLong("server_maintaince", 0) > System.currentTimeMillis())
        AppHost.launch(LoginActivity::class.java)
        // The sign-in screen reads that stored time and opens an alert with the maintenance
        // message.
        assertEquals(str(R.string.maintaince_snack), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // a refused permission closes the app before anything loads
        cache().edit().clear().commit()
        // Denies both storage permissions, so the request answered by splash(grant = false)
        // matches the permission state.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val refused = splash(grant = false)
        // Checked without waiting: the refusal finishes the splash while the result is handled.
        assertTrue(refused.isFinishing)
        assertNull(nextScreen())
        // DBV still at its default 0 shows the migrations never ran.
        assertEquals(0, cache().getInt("DBV", 0))
    }

    @Test
    fun offlineStartWithSavedTokenOpensMainScreen() {
        AppHost.signIn()
        // A null active network makes the device look offline to the app.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals("BasicActivity", launchedScreens(splash()).single().screen)
        // the sign-in screen does the same when the network goes while it shows
        val login = AppHost.launch(LoginActivity::class.java)
        // The connectivity broadcast is what the sign-in screen reacts to; with a saved token and
        // no network, the test expects it to close and open BasicActivity.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(AppHost.waitFor(20000) { login.isFinishing })
        assertEquals("BasicActivity", nextScreen()!!.screen)
    }

    // A2 ------------------------------------------------------------------------------------------

    @Test
    fun deepLinksOpenTheirScreens() {
        // Set beforehand so the check after the loop shows a deep link launch removes it.
        cache().edit().putBoolean("allow_bkm_player", true).commit()
        // Each expected string is the screen, then its extras sorted by key, with Long values
        // suffixed "L"; e.g. "/book/101--the-salt-road" gives "BookActivity book_id=101L".
        for ((path, expected) in listOf(
                "/book/101--the-salt-road" to "BookActivity book_id=101L",
                "/author/11" to "AuthorOrReaderActivity id=11L type=author",
                "/reader/21--clara-moss" to "AuthorOrReaderActivity id=21L type=reader",
                "/books/series/31" to "BooksSeries series_id=31L",
                "/bookmarks/k3m9x2pa" to "BasicActivity bookmark_slug=k3m9x2pa open_bookmark=true")) {
            // Each link comes as an ACTION_VIEW intent and must start exactly one screen.
            val opened = launchedScreens(splash(Intent(Intent.ACTION_VIEW, Uri.parse("https://audio-library.example$path")))).single()
            // Adds the "L" suffix so a Long 101 and a String "101" give different text.
            val extras = opened.extras!!.keySet().sorted().map { k -> opened.extras!!.get(k).let { if (it is Long) "$k=${it}L" else "$k=$it" } }
            assertEquals(expected, (listOf(opened.screen) + extras).joinToString(" "))
        }
        // The key is gone after the links above, so it does not outlive the launch that used it.
        assertFalse(cache().contains("allow_bkm_player"))
        // a link with no number for its id starts the app as usual
        for (path in listOf("/book/the-salt-road", "/author/mira-holt"))
            // No token is stored in this test, so a link whose id is not a number ends on the
            // sign-in screen.
            assertEquals("LoginActivity", launchedScreens(splash(Intent(Intent.ACTION_VIEW, Uri.parse("https://audio-library.example$path")))).single().screen)
    }

    // A3 ------------------------------------------------------------------------------------------

    private fun loginWith(email: String, password: String): LoginActivity {
        // A helper that launches, fills both fields and clicks, and returns the screen still open
        // for the caller's checks.
        val login = AppHost.launch(LoginActivity::class.java)
        type(login, R.id.loginEmail, email)
        type(login, R.id.loginPassword, password)
        click(login, R.id.LoginBTN)
        return login
    }

    @Test
    fun emailSignInStoresTokenAndOpensMainScreen() {
        // Spaces around the email still sign in, so the email is trimmed before it is sent.
        val login = loginWith(" listener@example.com ", "listen123")
        assertTrue(AppHost.waitFor(20000) { login.isFinishing })
        assertEquals("BasicActivity", nextScreen()!!.screen)
        // The stored token verifies on the server as user 1001.
        assertEquals(1001L, server.store.verifyToken(jwt())!!.first.id)
        assertEquals("Lena Listener", UserDBHelper(app).read()!!.full_name)
    }

    @Test
    fun emailSignInRefusesBadInput() {
        val login = loginWith("listener@example.com", "wrong-pass")
        // A refused password leaves the token empty and keeps the screen open, as the next two
        // lines check.
        assertTrue(AppHost.waitFor(20000) { toast() == str(R.string.incorrect_login_pass) })
        assertFalse(login.isFinishing)
        assertEquals("", jwt())

        // The three-character password "abc" gets the same message as an empty email: a password
        // that short counts as a missing field.
        for ((email, password, message) in listOf(Triple("listener@example.com", "abc", R.string.fill_all_fields),
                Triple("", "listen123", R.string.fill_all_fields), Triple("listener.example.com", "listen123", R.string.invalid_email))) {
            // Reset so toast() reads only the message of this attempt.
            ShadowToast.reset()
            loginWith(email, password)
            // A plain 300 ms pause; the assertion after it does not wait.
            AppHost.waitFor(300)
            assertEquals(str(message), toast())
        }
        // None of the refused attempts started a screen.
        assertNull(nextScreen())
    }

    // A4 ------------------------------------------------------------------------------------------

    @Test
    fun googleSignInSendsIdTokenAndStoresReturnedToken() {
        val login = AppHost.launch(LoginActivity::class.java)
        click(login, R.id.GoogleLoginBTN)
        // The first screen started for a result is the account picker, answered at once with a
        // chosen account.
        val picker = shadowOf(login).nextStartedActivityForResult
        // The account goes back under the "googleSignInAccount" extra, built by googleAccount.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", googleAccount()))
        assertTrue(AppHost.waitFor(20000) { login.isFinishing })
        assertEquals("BasicActivity", nextScreen()!!.screen)
        val signedIn = server.store.verifyToken(jwt())!!.first
        // The server gives accounts made through Google an email starting with "google-".
        assertTrue(signedIn.email.startsWith("google-"))
        assertEquals(signedIn.id, UserDBHelper(app).read()!!.id)
    }

    @Test
    fun googleSignInCancelledAsksAgain() {
        val login = AppHost.launch(LoginActivity::class.java)
        click(login, R.id.GoogleLoginBTN)
        // The button is hidden while the picker is open.
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.GoogleLoginBTN).visibility)
        val picker = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        // Cancelling shows the button again and starts the picker once more, checked by comparing
        // components below.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.GoogleLoginBTN).visibility)
        val again = shadowOf(login).nextStartedActivityForResult
        assertEquals(picker.intent.component, again.intent.component)
        // A short pause, to show that no token arrives and the screen stays open after the cancel.
        AppHost.waitFor(300)
        assertEquals("", jwt())
        assertFalse(login.isFinishing)
        // an account chosen when asked again signs in
        shadowOf(login).receiveResult(again.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", googleAccount()))
        assertTrue(AppHost.waitFor(20000) { login.isFinishing })
        assertEquals("BasicActivity", nextScreen()!!.screen)
    }

    /** A Google account as the served library itself reads one back (its JSON form), for the result's extra. */
    private fun googleAccount() = GoogleSignInAccount.zaa("""{"id":"g-1","tokenId":"google-id-token-1","email":"ann@gmail.example",
        "expirationTime":"${System.currentTimeMillis() / 1000 + 3600}","obfuscatedIdentifier":"g-1","grantedScopes":[]}""")

    // A5 ------------------------------------------------------------------------------------------

    private fun register(name: String, email: String): RegistrationActivity {
        // Registration sends only a name and an email; the password comes by mail, as the sent
        // screen says.
        val reg = AppHost.launch(RegistrationActivity::class.java)
        type(reg, R.id.regName, name)
        type(reg, R.id.regEmail, email)
        click(reg, R.id.regBtn)
        return reg
    }

    @Test
    fun registrationCreatesUserAndShowsSentScreen() {
        register("Nina New", "nina@example.com")
        var sent: Intent? = null
        // Also keeps the intent in sent, because the waiting lambda both finds it and takes it off
        // the queue.
        assertTrue(AppHost.waitFor(20000) { nextScreen()?.also { sent = it } != null })
        assertEquals("register", sent!!.getStringExtra("type"))
        assertEquals("Nina New", user("nina@example.com").fullName)
        // Launches the very intent that was started, so its "register" type extra drives the
        // screen's text.
        val screen = AppHost.launch(sent!!)
        assertTrue(AppHost.texts(screen).contains(str(R.string.password_sended_on_email)))
        click(screen, R.id.toLoginBtn)
        // The button on the sent screen leads to the sign-in screen.
        assertEquals("LoginActivity", nextScreen()!!.screen)
    }

    @Test
    fun registrationRefusesBadInput() {
        // A blank name, checked with isBlank, and a malformed email are refused on the screen
        // itself, before any request.
        for ((name, email, message) in listOf(Triple(" ", "nina@example.com", R.string.fill_all_fields),
                Triple("Nina", "nina-at-example", R.string.invalid_email))) {
            val reg = register(name, email)
            // Picks the field that should carry the error, because each case fails a different
            // check.
            val field = if (name.isBlank()) R.id.regName else R.id.regEmail
            assertEquals(str(message), reg.findViewById<TextInputLayout>(field).error)
        }
        // an email the server already has
        val reg = register("Lena", "listener@example.com")
        // The email already in use is refused only by the server, so the test waits for the error
        // to appear.
        assertTrue(AppHost.waitFor(20000) { reg.findViewById<TextInputLayout>(R.id.regEmail).error == str(R.string.have_this_email) })
        assertNull(nextScreen())
        // The server still holds 3 users, so no refused attempt added one.
        assertEquals(3, server.store.users.size)
    }

    // A6 ------------------------------------------------------------------------------------------

    @Test
    fun passwordResetForKnownAndUnknownEmail() {
        // The hash is read before the reset, to show the reset changed it.
        val before = user().passwordHash
        val forgot = AppHost.launch(ForgotPassActivity::class.java)
        type(forgot, R.id.restoreEmail, "listener@example.com")
        click(forgot, R.id.restoreBtn)
        var sent: Intent? = null
        assertTrue(AppHost.waitFor(20000) { nextScreen()?.also { sent = it } != null })
        assertEquals("ResetEmailSendedActivity", sent!!.screen)
        assertEquals("forgot_password", sent!!.getStringExtra("type"))
        // A known email changes the stored password on the server.
        assertTrue(before != user().passwordHash)

        // The same screen is used again, with no new launch.
        type(forgot, R.id.restoreEmail, "nobody@example.com")
        click(forgot, R.id.restoreBtn)
        // An unknown email gets the server's refusal as a toast, so the test waits for it.
        assertTrue(AppHost.waitFor(20000) { toast() == str(R.string.not_fount_account_with_email) })
        type(forgot, R.id.restoreEmail, "nobody")
        click(forgot, R.id.restoreBtn)
        // No wait: a malformed email is refused on the screen with no request.
        assertEquals(str(R.string.invalid_email), toast())
        assertNull(nextScreen())
    }

    // A7 ------------------------------------------------------------------------------------------

    private fun profileTab(): BasicActivity {
        val main = AppHost.launch(BasicActivity::class.java)
        // Setting selectedItemId switches the bottom navigation to the profile tab, as a tap
        // would.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.profile
        return main
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun profileTabShowsUserAndSignsOut() {
        signInAndSync()
        val main = profileTab()
        // Waits for the plan text, which appears once the profile has loaded; the remaining fields
        // are checked after that.
        assertTrue(AppHost.waitFor(20000) { text(main, R.id.subscribeInfo) == "Free" })
        assertEquals("Lena Listener", text(main, R.id.profile_fullname))
        assertEquals("listener", text(main, R.id.profile_name))
        assertEquals("listener@example.com", text(main, R.id.profile_email))

        // Empties the queue, so the next screen is the one started by signing out.
        generateSequence { nextScreen() }.toList()
        click(main, R.id.signOut)
        // Gives the confirmation dialog time to appear before its positive button is clicked.
        AppHost.waitFor(200)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        val login = nextScreen()!!
        assertEquals("LoginActivity", login.screen)
        // CLEAR_TASK on the sign-in intent clears the activity stack before that screen opens.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", jwt())
    }

    @Test
    fun profileTabShowsPaidPlanWithExpiry() {
        signInAndSync()
        // Gives the user a paid plan after sync, so the profile tab must fetch it when it loads.
        user().subscription = com.alvolia.stubserver.Subscription("com.alvolia.andrapp.premium", "2031-05-04 10:00:00", false, false)
        val main = profileTab()
        assertTrue(AppHost.waitFor(20000) { text(main, R.id.subscribeInfo).isNotEmpty() })
        // The plan ends "2031-05-04 10:00:00", shown as "04/05/2031": day, month, then year.
        assertEquals("Premium, subscribed till 04/05/2031", text(main, R.id.subscribeInfo))
    }

    // A8 ------------------------------------------------------------------------------------------

    private fun editScreen(): UserProfileEditActivity {
        val edit = AppHost.launch(UserProfileEditActivity::class.java)
        // A filled nickname shows that the profile has loaded into the form.
        assertTrue(AppHost.waitFor(20000) { edit.nickName.editText!!.text.isNotEmpty() })
        return edit
    }

    @Test
    fun profileEditSendsNamesPasswordAndPhoto() {
        signInAndSync()
        val edit = editScreen()
        // password, in its dialog
        click(edit, R.id.change_password)
        // The password dialog is the newest dialog; its fields and save button are reached through
        // it.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.findViewById<TextInputLayout>(R.id.newPass).editText!!.setText("secret77")
        dialog.findViewById<TextInputLayout>(R.id.retypeNewPass).editText!!.setText("secret77")
        dialog.findViewById<View>(R.id.passSaveChanges).performClick()
        assertTrue(AppHost.waitFor(20000) { toast() == str(R.string.updated_message) })
        // The server now accepts the new password.
        assertTrue(server.store.checkPassword(user(), "secret77"))

        // photo: picked in the gallery, then cropped
        val picked = File(app.cacheDir, "picked.png")
        // Writes a 400×300 PNG for the gallery result.
        picked.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(edit, R.id.profile_image)
        val gallery = shadowOf(edit).nextStartedActivityForResult
        // Tapping the photo starts an ACTION_PICK request, answered with the file's Uri.
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Picking an image starts a crop request in turn.
        val cropRequest = shadowOf(edit).nextStartedActivityForResult
        // Runs the crop screen itself, and its result code and intent are passed back as the
        // editor's result.
        val crop = AppHost.launch(cropRequest.intent)
        shadowOf(edit).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The cropped image is held in newPhoto until the save.
        assertNotNull(edit.newPhoto)

        edit.nickName.editText!!.setText("lena")
        edit.fullName.editText!!.setText("Lena L.")
        click(edit, R.id.save_changes)
        assertTrue(AppHost.waitFor(20000) { edit.isFinishing })
        assertEquals("lena", user().name)
        assertEquals("Lena L.", user().fullName)
        // One photo upload gives photoVersion 1, and the local photo path then ends in "/1".
        assertEquals(1, user().photoVersion)
        val local = UserDBHelper(app).read()!!
        assertEquals("lena", local.name)
        assertEquals("Lena L.", local.full_name)
        assertTrue(local.photo.endsWith("/1"))
    }

    @Test
    fun profileEditRefusesTakenNameEmptyFieldsAndBadPasswords() {
        signInAndSync()
        val edit = editScreen()
        // "SAM" differs only in case from the name of an existing account, and the test expects it
        // to be refused as taken.
        edit.nickName.editText!!.setText("SAM")
        click(edit, R.id.save_changes)
        assertTrue(AppHost.waitFor(20000) { edit.nickName.editText!!.error == str(R.string.name_already_used) })
        edit.nickName.editText!!.setText("")
        click(edit, R.id.save_changes)
        // An empty nickname is refused at once, with no request.
        assertEquals(str(R.string.can_not_be_empty), edit.nickName.editText!!.error)
        AppHost.waitFor(300)
        assertFalse(edit.isFinishing)
        // Neither refused save changed the name on the server.
        assertEquals("listener", user().name)

        click(edit, R.id.change_password)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val newPass = dialog.findViewById<TextInputLayout>(R.id.newPass).editText!!
        val retype = dialog.findViewById<TextInputLayout>(R.id.retypeNewPass).editText!!
        // "short" has 5 characters; length is checked first, so the mismatch does not show yet.
        newPass.setText("short"); retype.setText("other")
        dialog.findViewById<View>(R.id.passSaveChanges).performClick()
        assertEquals(str(R.string.password_length_6), newPass.error)
        newPass.setText("secret77")
        dialog.findViewById<View>(R.id.passSaveChanges).performClick()
        // With a valid length, the mismatch is reported on the retype field.
        assertEquals(str(R.string.passwords_not_match), retype.error)
        AppHost.waitFor(300)
        // The password on the server is unchanged after both refusals.
        assertTrue(server.store.checkPassword(user(), "listen123"))
    }

    // A9 ------------------------------------------------------------------------------------------

    private fun referrer(value: String) = app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value))

    @Test
    fun installReferrerCodeIsSentWithRegistration() {
        // the store's broadcast at install, before any screen of the app has run
        referrer("utm_source=google-play&utm_campaign=friends&utm_term=LISTEN01")
        // A pause, so the referral broadcast is handled before the checks.
        AppHost.waitFor(200)
        // The utm_term value is kept as the referral code.
        assertEquals("LISTEN01", cache().getString("referer_code", null))
        register("Rita Referred", "rita@example.com")
        // Reads the store under its lock, because the registration request may still be writing.
        assertTrue(AppHost.waitFor(20000) { store { userByEmail("rita@example.com") } != null })
        // The new account is recorded as referred by user 1001.
        assertEquals(1001L, user("rita@example.com").referredBy)
        // The code is removed once registration has sent it, so a later sign-up does not send it
        // again.
        assertFalse(cache().contains("referer_code"))
    }

    @Test
    fun referrerWithoutCampaignIsIgnoredAndCodeReachesGoogleSignUpOnce() {
        // This time the app has run before the broadcast arrives.
        splash()
        referrer("utm_source=google-play&utm_term=LISTEN01")
        AppHost.waitFor(200)
        // A referrer without utm_campaign stores no code.
        assertFalse(cache().contains("referer_code"))

        // A code planted directly, to check the Google sign-up path alone.
        cache().edit().putString("referer_code", "SUBSCR02").commit()
        assertTrue(UserApi(app).gauth("google-id-token-2"))
        // The account made by gauth is referred by user 1002, and the code is removed after that
        // one use.
        assertEquals(1002L, server.store.verifyToken(jwt())!!.first.referredBy)
        assertFalse(cache().contains("referer_code"))
    }

    // A10 -----------------------------------------------------------------------------------------

    @Test
    fun syncAfterSignInFillsLocalDatabase() {
        signInAndSync()
        // sync() returns with the books written; tracks, authors and readers follow in the background
        assertEquals(setOf(101L, 104L), BooksBDHelper(app).readAll().map { it.id }.toSet())
        // One 30 s wait covers all the background writes: track counts per book, an author, a
        // reader and the position of 101.
        assertTrue(AppHost.waitFor(30000) {
            TracksDBHelper(app).count(101) == 3 && TracksDBHelper(app).count(104) == 4 &&
                AuthorsDBHelper(app).read(12) != null && ReadersDBHelper(app).read(22) != null &&
                UserSavedPositionDBHelper(app).read(101) != null
        })
        assertEquals("Mira Holt", AuthorsDBHelper(app).read(11)!!.name)
        assertEquals("Clara Moss", ReadersDBHelper(app).read(21)!!.name)
        // The synced position of book 101 is track 10102 at position 2.
        UserSavedPositionDBHelper(app).read(101)!!.let { assertEquals(10102L, it.track_id); assertEquals(2, it.position) }
        assertEquals("listener", UserDBHelper(app).read()!!.name)
        // and the user's listened books
        assertTrue(AppHost.waitFor(30000) { ListenedBooksDBHelper(app).checkListened(107) })
    }

    @Test
    fun syncNewestPositionWinsBothWays() {
        // Plants both local rows and a newer server row for 104 before sync, so each direction is
        // exercised.
        signInAndSync(beforeSync = {
            // local position of 101 newer than the server's: it is sent; server position of 104 newer: it is taken
            UserSavedPositionDBHelper(app).insert(UserSavedPositionModel(101, 10103, 7, "2030-01-01 00:00:00", 0))
            UserSavedPositionDBHelper(app).insert(UserSavedPositionModel(104, 10401, 1, "2024-01-01 00:00:00", 0))
            store { positions += PositionRec(newId(), 1001, 104, 10403, 9, "2024-02-01 00:00:00", "2024-02-01 00:00:00") }
        })
        // Reads the server's row for user 1001 and book 101 under the store lock, as a (track,
        // position) pair.
        fun server101() = store { positions.first { it.userId == 1001L && it.bookId == 101L }.let { it.trackId to it.position } }
        // The newer local entry for 101 reached the server, and the newer server entry for 104
        // replaced the local one.
        assertTrue(AppHost.waitFor(30000) { server101() == (10103L to 7) && UserSavedPositionDBHelper(app).read(104)!!.position == 9 })
        assertEquals(10403L, UserSavedPositionDBHelper(app).read(104)!!.track_id)
    }

    @Test
    fun syncForAnotherAccountDropsThePreviousAccountsData() {
        val settings = app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        // Signs in as the other account and plants the first account's leftovers in the hook,
        // before sync runs.
        signInAndSync("sam@example.com", "listen456") {
            // what the previous account left on this device
            UserDBHelper(app).insert(UserModel(1001, "listener", "Lena Listener", "listener@example.com", "", "2024-01-01 00:00:00"))
            UserSavedPositionDBHelper(app).insert(UserSavedPositionModel(101, 10102, 2, "2024-01-12 21:00:00", 0))
            ListenedBooksDBHelper(app).setListened(107)
            settings.edit().putLong("last_listen_book", 101).commit()
        }
        // The previous account's listened mark, position, books, user row and last_listen_book are
        // all gone after sync.
        assertFalse(ListenedBooksDBHelper(app).checkListened(107))
        assertEquals(listOf(102L), BooksBDHelper(app).readAll().map { it.id })
        assertEquals("sam", UserDBHelper(app).read()!!.name)
        assertNull(UserSavedPositionDBHelper(app).read(101))
        assertFalse(settings.contains("last_listen_book"))
    }

    @Test
    fun syncWithoutTheUsersReplyEnds() {
        signInAndSync()
        app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putLong("last_listen_book", 101).commit()
        // An empty token makes the user request fail.
        cache().edit().putString("jwt", "").commit()   // the server gives no user back
        // sync() still returns true when the user's reply is missing.
        assertTrue(UserSyncProcessing(app).sync())
    }
}
