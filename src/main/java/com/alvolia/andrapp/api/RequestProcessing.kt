/*
 * Runs one blocking OkHttp call and reports its status code and body as strings. A caller first
 * calls set, which stores the RequestAlvolia and builds a client with a disk cache only for cached
 * GETs, and then calls send. send goes through request and buildRequest, which attaches the stored
 * JWT; a token far past expiry is first swapped for one from renewJWT, which itself goes through
 * request. send passes on only 200, 201 and the maintenance 503, may start LoginActivity on 400 to
 * 402, and then closes the cache.
 */
package com.alvolia.andrapp.api

import android.content.Context
import android.content.Intent
import com.auth0.android.jwt.JWT
import com.alvolia.andrapp.LoginActivity
import com.alvolia.andrapp.R
import com.alvolia.andrapp.support.RemoteConfigFB
import com.alvolia.andrapp.utils.BuildRequestQuery
import com.alvolia.andrapp.utils.NetworkConn
import com.alvolia.andrapp.utils.UnzipInterceptor
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class RequestProcessing(private val context: Context) {

    private val gson = Gson()
    private var api_domain = "https://alvolia.com"
    /**
     * Because this is lateinit, set must run before send, or the first read of req throws.
     */
    private lateinit var req: RequestAlvolia
    private var client = OkHttpClient()
    private var timeout = 30L
    private var fail_counter = 0
    private var fail_login = 0
    private var need_jwt_update = false
    private var withLoginRedirect:Boolean = true

    init {
        api_domain = RemoteConfigFB(context).getString("api_domain", "https://alvolia.com")
    }


    fun set(req: RequestAlvolia,
            timeout: Long = 30L,
            withLoginRedirect: Boolean = true
    ): RequestProcessing {

        this.req = req
        this.timeout = timeout
        this.withLoginRedirect = withLoginRedirect

        val okhttpClientBuilder = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .addInterceptor(UnzipInterceptor())
                .connectionPool(ConnectionPool(20, 80, TimeUnit.SECONDS))
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)

        // Only a GET marked use_cache gets a cache under cacheDir/okhttp, sized 20L * 1024L *
        // 1024L = 20971520 bytes.
        if (req.use_cache && req.method == "GET") {
            okhttpClientBuilder.cache(Cache(File(context.cacheDir.toString() + File.separator + "okhttp"), 20L * 1024L * 1024L))
        }

        if (!req.use_cache || req.method != "GET") {
            okhttpClientBuilder.cache(null)
        }

        this.client = okhttpClientBuilder.build()

        return this
    }

    /**
     * Returns null when offline and for every status except 200, 201 and the maintenance 503, so
     * callers cannot tell those cases apart.
     */
    fun send(): Map<String, String>? {
        if (!NetworkConn.isNetworkConnected(context)) return null
        var response = request()
        var output: Map<String, String>? = null
        when (response["status"]) {
            "200" -> output = response
            "201" -> output = response
            "400" -> {
                // The new-task flag lets startActivity work from a context that is not an
                // Activity.
                if (withLoginRedirect){
                    val intent = Intent(context, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            }
            "401" -> {
                if (withLoginRedirect){
                    val intent = Intent(context, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            }
            "402" -> {
                if (withLoginRedirect){
                    val intent = Intent(context, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            }
            "403" -> {
            }
            "503" -> {
                // Only the marker that request sets for a 503 with retry-after is passed on,
                // rewritten so that response holds "0". Any other 503 yields null.
                if (response["response"] == "server_maintaince"){
                    response = mapOf("status" to "503", "response" to "0")
                    output = response
                }
            }
        }
        // A new Cache is created by each set, so the one closed here is not reused by the next
        // client.
        if (client.cache() != null) if (!client.cache()!!.isClosed) client.cache()!!.close()
        return output
    }

    private fun buildRequest(customReq: RequestAlvolia?=null): Request {
        val currentReq = customReq ?: this.req
        var url = currentReq.url
        if (currentReq.method == "GET" && currentReq.args != null) {
            url += BuildRequestQuery.buildQueryString(currentReq.args)
        }
        val u = URL(url)

        // A missing token becomes an empty string and is sent as a bare "Bearer ".
        var token = (context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)).getString("jwt", "")!!
        // Decoding errors are swallowed, which leaves the token unchanged. Tokens of five
        // characters or fewer skip both checks.
        try {
            // The larger leeway is tested first. A token expired beyond it is renewed before this
            // call is sent. One expired only beyond the smaller leeway is still sent, but is
            // marked for replacement from the reply header.
            if (customReq == null && token.length > 5 && JWT(token).isExpired(2505600L)) {
                token = renewJWT()
            } else if (token.length > 5 && JWT(token).isExpired(564000L) && fail_counter < 3) {
                need_jwt_update = true
            }
        } catch (ignored: RuntimeException) {
        } catch (ignored: StackOverflowError) {
        } catch (ignored: ExecutionException) {
        }

        val requestBuilder = Request.Builder()
                .url(u)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Connection", "keep-alive")
                .addHeader("X-Client-Alvolia", context.getString(R.string.devheader) + "-" + context.packageManager.getPackageInfo(context.packageName, 0).versionName)

        if (currentReq.method.equals("GET")) requestBuilder.addHeader("Accept-Encoding", "gzip")

        // Non-GET arguments travel as a form-encoded body, while GET arguments were already
        // appended to the URL above.
        if (currentReq.method != "GET" && currentReq.args != null) {
            requestBuilder.method(
                    currentReq.method,
                    RequestBody.create(
                            MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"),
                            BuildRequestQuery.buildQueryPost(currentReq.args)
                    ))
        }
        // A GET needs neither branch, because Request.Builder defaults to GET.
        if (currentReq.method != "GET" && currentReq.args == null) {
            requestBuilder.method(
                    currentReq.method,
                    null
            )
        }

        return requestBuilder.build()
    }

    private fun request(customReq: RequestAlvolia?=null): Map<String,String> {
        return try {
            // execute blocks the calling thread until a reply arrives or the timeout given to set
            // runs out.
            val response = client.newCall(buildRequest(customReq)).execute()
            if (response.isSuccessful) {
                // When the token was flagged as nearly expired, a token in the Authorization
                // header of a 200 or 201 reply replaces the stored one, with its Bearer prefix
                // stripped.
                if ((response.code() == 200 || response.code()==201) && need_jwt_update) {
                    val authHeader = response.header("Authorization", null)
                    if (authHeader != null) {
                        (context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)).edit().putString("jwt", authHeader.replace("Bearer ", "")).apply()
                    }
                }
                mapOf(
                        "status" to "${response.code()}",
                        "response" to response.body()!!.string()
                )
            } else {
                // 503 with retry-after (in minutes) means server maintenance; store the time in ms when it should end
                if (response.code() == 503 && response.headers().toMultimap().containsKey("retry-after")) {
                    // Example: retry-after 5 stores now + 5 * 60 * 1000, that is now + 300000 ms.
                    val strTime = response.header("retry-after")!!
                    val intTime = strTime.toInt()
                    (context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)).edit().putLong("server_maintaince", System.currentTimeMillis() + intTime * 60 * 1000).apply()
                    return mapOf("status" to "503", "response" to "server_maintaince")
                }
                mapOf(
                        "status" to "${response.code()}",
                        "response" to response.body()!!.string()
                )
            }
        } catch (e: IOException) {
            // Network failures, timeouts included, become status 500 with an empty body, which
            // send turns into null.
            mapOf("status" to "500", "response" to "")
        } catch (e: StackOverflowError) {
            mapOf("status" to "500", "response" to "")
        }
    }

    private fun renewJWT(): String {
        // Passing this as customReq makes buildRequest skip its own expiry-renewal check, so
        // renewal cannot recurse.
        val customReq = RequestAlvolia(
                "$api_domain/api/v1/auth/refresh",
                "GET",
                null,
                false,
                true
        )
        val response = request(customReq)

        // Stays empty unless a 200 or 201 reply carries a token. After a failed refresh,
        // buildRequest sends "Bearer ".
        var output = ""
        when (response["status"]) {
            "200" -> {
                val jwt = gson.fromJson(response["response"]!!.toString(), com.alvolia.andrapp.objects.user.JWT::class.java)
                val sp = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
                sp.edit().putString("jwt", jwt.token).apply()
                jwt.token?.let {
                    output = it
                }
            }
            "201" -> {
                val jwt = gson.fromJson(response["response"]!!.toString(), com.alvolia.andrapp.objects.user.JWT::class.java)
                val sp = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)
                sp.edit().putString("jwt", jwt.token).apply()
                return jwt.token ?: output
            }
        }
        return output
    }

}
