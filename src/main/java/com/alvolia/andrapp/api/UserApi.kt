/*
 * Wraps the server's account endpoints: profile, login and registration, saved positions, push and
 * email notification settings, listened books and bookmarks. Each method builds a URL from
 * api_domain, passes a string map to ApiRequest.sendReq, and turns the returned string into a
 * result, mostly through length checks and Gson parsing. State is shared through
 * SharedPreferences. In "AppCache", auth and gauth store the token under "jwt", and gauth and
 * register consume a one-time "referer_code". In "UserSettings", sendGCMKey stores "install_uuid",
 * which pingUUID later reads. In "AppStates", bkmCountUpd writes the bookmark counter.
 */
package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.R
import com.alvolia.andrapp.objects.bookmarks.Bookmarks
import com.alvolia.andrapp.objects.bookmarks.BookmarksBooks
import com.alvolia.andrapp.objects.user.JWT
import com.alvolia.andrapp.objects.user.UUID
import com.alvolia.andrapp.objects.user.User
import com.alvolia.andrapp.objects.user.UserSavedPosition
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeoutException
import org.jetbrains.anko.doAsyncResult

class UserApi(context: Context) {
    private val context = context
    private val gson = Gson()

    /**
     * Read once when the instance is built, so a later remote config change reaches only new
     * UserApi instances.
     */
    private val api_domain = RemoteConfigFB(context).getString("api_domain", "https://audiobooks.example")
    /**
     * Every request of this class goes through this single ApiRequest built with the same context.
     */
    private val apiRequest = ApiRequest(context)

    /*
    Основные профильные запросы
     */

    fun getMe(wlr: Boolean = true): User? {
        val url = "${api_domain}/api/v1/me"
        val resp = apiRequest.sendReq(url, "GET", null, false, wlr = wlr)
        // Replies shorter than two characters are treated as failure and give null without
        // reaching Gson. For example, "" returns null, while "{}" is parsed into a User.
        if (resp.length < 2) return null
        return gson.fromJson(resp, User::class.java)
    }

    fun updateProfile(name: String, full_name: String, wlr: Boolean = true): User? {
        val url = "${api_domain}/api/v1/me"
        val par = mapOf(
                "name" to name,
                "full_name" to full_name,
        )
        val resp = apiRequest.sendReq(url, "PUT", par, false, wlr = wlr)
        if (resp.length < 2) return null
        return gson.fromJson(resp, User::class.java)
    }

    fun checkUserName(name: String, wlr: Boolean = true): String? {
        val url = "${api_domain}/api/v1/me/check/name"
        val par = mapOf(
                "name" to name,
        )
        val resp = apiRequest.sendReq(url, "POST", par, false, wlr = wlr)
        if (resp.length < 2) return null
        // Only the exact reply "name_already_used" yields a message, the localized string. The
        // free-name reply, short replies and any other text all return null, so null means there
        // is no error to show, not a confirmed free name.
        when (resp) {
            "name_is_free_to_use" -> return null
            "name_already_used" -> return context.getString(R.string.name_already_used)
        }
        return null
    }

    fun updatePhoto(photo_base64: String, wlr: Boolean = true): User? {
        val url = "${api_domain}/api/v1/me/photo"
        val par = mapOf(
                "photo" to "data:image/jpeg;base64,${photo_base64}",
        )
        val resp = apiRequest.sendReq(url, "PUT", par, false, wlr=wlr)
        if (resp.length < 2) return null
        return gson.fromJson(resp, User::class.java)
    }

    fun setAppRate(rate: Float, wlr: Boolean = true) {
        val url = "${api_domain}/api/v1/me/app-rate/android_rate"
        val par = mapOf(
                "rate" to rate.toString(),
        )
        apiRequest.sendReq(url, "PUT", par, false, wlr = wlr)
        return
    }

    fun updatePassword(new_password: String, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/me/password"
        val par = mapOf(
                "password" to new_password,
        )
        val resp = apiRequest.sendReq(url, "PUT", par, false, wlr = wlr)
        // Success is judged only by a reply of at least two characters; its content is not parsed.
        return resp.length >= 2
    }

    /*
    Позиция книг,
    можно получить всё и отправить новую на сервер
     */

    fun savePosition(book_id: Long, track_id: Long, position: Int, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/me/savedPosition"
        val par = mapOf(
                "book_id" to book_id.toString(),
                "track_id" to track_id.toString(),
                "position" to position.toString(),
        )
        // The fourth argument is left out here, so sendReq's default applies, unlike the profile
        // calls that pass false. The method returns true whatever the reply.
        apiRequest.sendReq(url, "PUT", par, wlr = wlr)
        return true
    }

    fun addBookToMustListen(book_id: Long, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/me/mustListen"
        val par = mapOf(
                "book_id" to book_id.toString()
        )
        // Both positional flags after the map are false. The result is true whatever the server
        // answers.
        apiRequest.sendReq(url, "POST", par, false, false, wlr)
        return true
    }

    fun delBookToMustListen(book_id: Long, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/me/mustListen"
        val par = mapOf(
                "book_id" to book_id.toString()
        )
        // Same endpoint as addBookToMustListen; only the DELETE method tells the two apart.
        apiRequest.sendReq(url, "DELETE", par, false, false, wlr)
        return true
    }

    /*
    Всё что касается регистрации и аутентификации
     */

    fun auth(email: String, password: String, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/auth"
        val par = mapOf(
                "email" to email,
                "password" to password
        )
        val resp = apiRequest.sendReq(url, "GET", par, false, wlr = wlr, need_jwt = true)
        if (resp.length < 2) return false
        val jwt = gson.fromJson(resp, JWT::class.java)
        // A reply that parses but carries no token returns false and leaves any stored "jwt" as it
        // was.
        if (jwt.token != null) {
            var saved_preferences = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
            saved_preferences.edit().putString("jwt", jwt.token).apply() // Записываем bearer
            return true
        }
        return false
    }

    fun gauth(token: String, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/auth/google"

        var par = mapOf(
                "token" to token,
        )
        // The referral code is attached only when it is longer than two characters. It is removed
        // from AppCache before the request is sent, whatever the reply, so it is sent at most
        // once.
        val referer_code = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getString("referer_code", "")!!
        if (referer_code.length > 2) {
            par = mapOf(
                    "token" to token,
                    "ref_code" to referer_code
            )
            context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().remove("referer_code").apply()
        }

        val resp = apiRequest.sendReq(url, "POST", par, false, wlr = wlr, need_jwt = true)
        if (resp.length < 2) return false
        val jwt: JWT = gson.fromJson(resp, JWT::class.java)
        if (jwt.token != null) {
            var saved_preferences = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
            saved_preferences.edit().putString("jwt", jwt.token).apply() // Записываем bearer
            return true
        }
        return false
    }

    fun checkToken(wlr: Boolean = false, falseOnMaintaince: Boolean = false): Boolean {
        val url = "${api_domain}/api/v1/auth/check"
        val resp = apiRequest.sendReq(url, "GET", null, false, wlr = wlr, need_jwt = true)
        // A single-character "0" reply counts as valid unless falseOnMaintaince is set. Any other
        // reply counts only if it is longer than five characters. Traced: "0" with the default
        // gives true, "0" with falseOnMaintaince = true gives false, and "ok" gives false.
        if (resp.length == 1) {
            if (resp == "0" && !falseOnMaintaince) { // Если всё ещё на обслуживании
                return true
            }
        }
        return resp.length > 5
    }

    fun resetPass(email: String, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/auth/reset-password"
        val par = mapOf(
                "email" to email
        )
        val resp = apiRequest.sendReq(url, "GET", par, false, wlr = wlr, need_jwt = true)
        // Success needs a reply longer than five characters, so a short reply such as "ok" counts
        // as failure.
        return resp.length > 5
    }

    fun register(email: String, name: String, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/user"

        var par = mapOf(
                "email" to email,
                "full_name" to name
        )

        // Same one-time referral handling as in gauth: the code is sent only if longer than two
        // characters and is cleared before the request.
        val referer_code = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getString("referer_code", "")!!
        if (referer_code.length > 2) {
            par = mapOf(
                    "email" to email,
                    "full_name" to name,
                    "ref_code" to referer_code
            )
            context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().remove("referer_code").apply()
        }

        val resp = apiRequest.sendReq(url, "POST", par, false, wlr = wlr, need_jwt = true)
        // As in resetPass, only a reply longer than five characters counts as a successful
        // registration.
        return resp.length > 5
    }

    /*
    Запросы на закладушки
     */

    fun allSavedPositions(wlr: Boolean = true): ArrayList<UserSavedPosition>? {
        val url = "${api_domain}/api/v1/me/savedPosition"
        val resp = apiRequest.sendReq(url, "GET", null, false, wlr = wlr, need_jwt = true)
        // There are three outcomes. A reply under two characters gives null. A two-character reply
        // such as "[]" also gives null, because positions stays null. Anything longer is parsed
        // into the list. Callers therefore see the same null for failure and for an empty list.
        if (resp.length < 2) return null
        var positions: ArrayList<UserSavedPosition>? = null
        if (resp.length > 2) {
            // The anonymous TypeToken keeps the generic type, so Gson builds
            // ArrayList<UserSavedPosition> elements rather than untyped maps.
            val listType = object : TypeToken<ArrayList<UserSavedPosition>?>() {}.type
            positions = gson.fromJson(resp, listType)
        }
        return positions
    }

    /*
    Пушики
     */

    fun sendGCMKey(install_uuid: String, gcm_key: String?, wlr: Boolean = true): Boolean {
        var resp: String
        val url = "${api_domain}/api/v1/me/gcm"

        if (gcm_key != null) {
            val par = mapOf(
                    "gcm_key" to gcm_key,
                    "install_uuid" to install_uuid
            )
            resp = apiRequest.sendReq(url, "POST", par, false, wlr = wlr)
            // An empty reply returns false. With a null gcm_key nothing is sent or stored.
            if (resp.length < 2) return false
            // The uuid returned by the server replaces any stored install_uuid, and pingUUID sends
            // that stored value later.
            val uuid: UUID = gson.fromJson(resp, UUID::class.java)
            var saved_preferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            saved_preferences.edit().putString("install_uuid", uuid.uuid).apply()
        }
        return true
    }

    fun pingUUID(wlr: Boolean = true): Boolean {
        val install_uuid = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("install_uuid", "")
        val url = "${api_domain}/api/v1/me/uuid-ping"
        // Only a stored uuid longer than five characters is sent. getString falls back to "" when
        // the key is absent, so a device that never stored one skips the request. The method
        // returns true either way.
        if (install_uuid!!.length > 5) {
            val par = mapOf(
                    "uuid" to install_uuid
            )
            apiRequest.sendReq(url, "POST", par, wlr = wlr)
        }
        return true
    }

    fun setEmailNotif(state: String, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/me/notify/email"
        val par = mapOf(
                "email_state" to state
        )

        val resp = apiRequest.sendReq(url, "PUT", par, wlr = wlr)
        // Only the exact reply "ok" counts as success; any other text returns false.
        if (resp == "ok") return true
        return false
    }

    fun setPushNotif(uuid: String, state: String, wlr: Boolean = true): Boolean {
        val url = "${api_domain}/api/v1/me/notify/push"
        val par = mapOf(
                "uuid" to uuid,
                "push_state" to state
        )

        val resp = apiRequest.sendReq(url, "PUT", par, wlr = wlr)
        // Same rule as setEmailNotif: success only on the exact reply "ok".
        if (resp == "ok") return true
        return false
    }

    /*
    Лист прослушаных книг
     */

    fun getListenedBooksId(wlr: Boolean = true): ArrayList<Long>? {
        val url = "${api_domain}/api/v1/me/listened"

        var resp: String
        try {
            // doAsyncResult runs sendReq on a background executor, and get() makes this thread
            // wait for its string. A RuntimeException or TimeoutException raised here returns
            // null.
            resp = doAsyncResult { apiRequest.sendReq(url, "GET", null, false, wlr = wlr) }.get()
        } catch (e: RuntimeException) {
            return null
        } catch (e: TimeoutException) {
            return null
        }
        if (resp.length < 2) return null
        // The reply is expected to be a JSON array of numbers, parsed into ArrayList<Long> through
        // the captured generic type.
        val listType = object : TypeToken<ArrayList<Long>?>() {}.type
        return gson.fromJson(resp, listType)
    }

    fun getBookmarks(args: Map<String, String>?, wlr: Boolean = true): Bookmarks? {
        val url = "${api_domain}/api/v1/me/bookmarks"
        val resp = apiRequest.sendReq(url, "GET", args, wlr = wlr)
        // Bookmark replies need at least five characters, a stricter threshold than the
        // two-character check used elsewhere.
        if (resp.length < 5) return null
        return gson.fromJson(resp, Bookmarks::class.java)
    }

    fun getBookmarksGroupBooks(args: Map<String, String>?, wlr: Boolean = true): BookmarksBooks? {
        val url = "${api_domain}/api/v1/me/bookmarks"

        val resp: String
        // group_by_books is always sent. "1" is added when args is null or lacks the key, and a
        // caller's own value is kept. For example, {"page":"2"} becomes
        // {"page":"2","group_by_books":"1"}, while {"group_by_books":"0"} is sent unchanged.
        if (args == null) {
            val pars = mapOf("group_by_books" to "1")
            resp = apiRequest.sendReq(url, "GET", pars, wlr = wlr)
        } else {
            if (!args.containsKey("group_by_books")) {
                val pars = mapOf("group_by_books" to "1")
                resp = apiRequest.sendReq(url, "GET", args + pars, wlr = wlr)
            } else {
                resp = apiRequest.sendReq(url, "GET", args, wlr = wlr)
            }
        }

        if (resp.length < 5) return null
        return gson.fromJson(resp, BookmarksBooks::class.java)
    }

    fun bkmCountUpd(wlr: Boolean = true) {
        val url = "${api_domain}/api/v1/me/bkmcount"
        val resp =  apiRequest.sendReq(url, "GET", null, wlr = wlr)
        // An empty reply resets the stored count to 0. Otherwise the reply must be a plain integer
        // such as "12", which is stored as 12. Non-numeric text makes toInt throw
        // NumberFormatException, which reaches the caller.
        if (resp.length <= 0) {
            context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putInt("user_bookmarks_count", 0).apply()
            return
        }
        context.getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putInt("user_bookmarks_count", resp.toInt()).apply()
        return
    }
}
