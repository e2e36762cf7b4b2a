/*
 * Wraps the app's system endpoints: each method builds a URL from api_domain, hands it to
 * apiRequest.sendReq and turns the raw response string into a typed value or a Boolean. The domain
 * is read once, at construction, from RemoteConfigFB, with a fallback URL. Responses that are too
 * short count as no data and give null or false, with a different length limit in each method. All
 * calls share one Gson and one ApiRequest, and wlr is passed through unchanged.
 */
package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.objects.system.StartMessage
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.danlew.android.joda.JodaTimeAndroid
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class SystemApi(context: Context) {
    private val context = context
    private val gson = Gson()
    /**
     * Fixed when the object is built, so later config changes are not seen by this instance.
     */
    private val api_domain = RemoteConfigFB(this.context).getString("api_domain", "https://audiobooks.example")
    private val apiRequest: ApiRequest = ApiRequest(this.context)


    fun getSubsList(wlr: Boolean = true): ArrayList<String>? {
        // Initialises the Joda time zone data before DateTime.now is used.
        JodaTimeAndroid.init(context)
        // Format and parse back to drop the sub-second part of the current time
        val time: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
        val dtn = DateTime.now().toString(time)
        val dt: DateTime = time.parseDateTime(dtn)

        // Ends the path with whole Unix seconds, e.g. 1700000000000 ms becomes 1700000000.
        val url = api_domain + "/api/v1/system/subs-list/android/" + (dt.millis / 1000)
        val res = apiRequest.sendReq(url, "GET", null, false, wlr = wlr)
        // An empty or one-character response cannot hold a JSON array, so it gives null.
        if(res.length < 2) return null
        val type = object : TypeToken<ArrayList<String>>() {}.type
        return gson.fromJson(res, type)
    }

    fun rewardUser(data: Map<String, String>, wlr: Boolean = true): Boolean {
        val url = api_domain + "/api/v1/system/user/reward-subs"
        val res = apiRequest.sendReq(url, "POST", data, false, true, wlr)
        // Any non-empty response counts as success; its content is not checked.
        return res.isNotEmpty()
    }

    fun getNewsData(news_id: String, wlr: Boolean = true): Map<String, String>? {
        val url = api_domain + "/api/v1/system/news/" + news_id
        val res = apiRequest.sendReq(url, "GET", null, false, wlr = wlr)
        if(res.length < 2) return null
        val type = object : TypeToken<Map<String, String>>() {}.type
        return gson.fromJson(res, type)
    }

    fun startMessage(wlr: Boolean = true): StartMessage? {
        val url = api_domain + "/api/v1/system/start-message"
        val res = apiRequest.sendReq(url, "GET", null, false, wlr = wlr)
        if(res.length < 5) return null
        return gson.fromJson(res, StartMessage::class.java)
    }
    fun versionCode(wlr: Boolean = true): Long? {
        val url = api_domain + "/api/v1/system/release-version"
        val res = apiRequest.sendReq(url, "GET", null, false, wlr = wlr)
        // An empty or non-numeric response gives null.
        return res.toLongOrNull()
    }

    fun supportTicket(type: String, args: Map<String, String>, wlr: Boolean = false): Boolean {
        val url = api_domain + "/api/v1/system/suport/" + type
        val res = apiRequest.sendReq(url, "POST", args, wlr = wlr)
        return 5 < res.length
    }

}
