/*
 * Decides whether the user's subscription counts as active, from the billing server when online or
 * from the expiry and flags stored in "UserSettings" when offline. Both paths pass through
 * graceCheckPeriod, which keeps a previously active state alive for up to three failed checks
 * using values in "AppCache". check never touches the network, while fullCheck and getSubscribeId
 * can refresh the stored plan from BillingApi. Every check call writes preferences, so the result
 * can depend on how often it was called.
 */
package com.alvolia.andrapp.utils

import android.content.Context
import com.alvolia.andrapp.api.BillingApi
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class BillingOps(private val context: Context) {

    /**
     * Stored "expire" strings must match this pattern, because fmt.parseDateTime throws
     * IllegalArgumentException on any other format.
     */
    private val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

    fun getBooksReqBilledParam() : String {

        if(check()) return "full"

        return "limited"
    }
    fun isLiteSubs(): Boolean {
        val subs = getSubscribeId()
        if(subs == "ads" || subs ==  "com.alvolia.androidapp.lite" || subs ==  "com.alvolia.andrapp.lite") return true
        return false
    }

    fun getSubscribeId(): String {
        // The string "null" marks a plan that has never been stored; in that case a background
        // fullCheck is started and "free" is returned without waiting for it.
        val subs = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("user_subs", "null")
        if (subs == "null") {

            doAsync {
                fullCheck()
            }

            return "free"
        }

        return subs
    }

    fun check(): Boolean {

        // Runs only the offline check, but it still goes through the grace counters and updates
        // them.
        val log_check = graceCheckPeriod("offline")
        return log_check
    }

    fun fullCheck(wlr: Boolean = true): Boolean {
        if(NetworkConn.isNetworkConnected(context)) {

            return graceCheckPeriod("online", wlr)
        }
        if (!NetworkConn.isNetworkConnected(context)) return graceCheckPeriod("offline")
        return false
    }

    private fun graceCheckPeriod(type: String, wlr: Boolean = true): Boolean {
        var is_active = false

        // An unknown type leaves is_active false, which only the grace logic below can change.
        if(type == "online") is_active = checkWithNetwork(wlr)
        if(type == "offline") is_active = checkWithoutNetwork()

        val last_billing_state = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getBoolean("last_billing_state", false)
        val billing_count_false = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getInt("billing_count_false", 0)

        // keep a previously active subscription for up to 3 failed checks
        if(!is_active && last_billing_state) {


            // With last_billing_state true and failing checks, the count goes 0→1, 1→2 and 2→3 and
            // each call stays active; the fourth call sees 3, resets the count to 0 and returns
            // false.
            if (billing_count_false < 3) {
                context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putInt("billing_count_false",  billing_count_false + 1).apply()
                is_active = true
            }
            if(billing_count_false >= 3) {
                context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putInt("billing_count_false", 0).apply()

            }

        }

        // Storing the result decides whether the next failed check may use the grace counts.
        context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).edit().putBoolean("last_billing_state", is_active).apply()


        return is_active
    }

    private fun checkWithNetwork(wlr: Boolean = true): Boolean {

        val b = try {
            // Runs the request off the calling thread but blocks for up to 10 seconds; a timeout
            // or a RuntimeException yields false.
            doAsyncResult {
                    val billing = BillingApi(context).get(false, wlr)
                // With no server response, the answer falls back to the stored expiry and flags.
                if (billing == null) return@doAsyncResult checkWithoutNetwork()

                val sharedPref = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                val u_subs = sharedPref.getString("user_subs", "free")!!

                val editor = sharedPref.edit()

                if (billing.name != u_subs) {
                    // When the plan name changes, the "okhttp" directory under the cache dir is
                    // deleted.
                    File(context.cacheDir.toString() + "/okhttp").deleteRecursively()
                }

                editor.putString("expire", billing.expire)
                editor.putBoolean("is_hold", billing.is_hold)
                editor.putBoolean("is_disabled", billing.is_disabled)
                editor.putString("user_subs", billing.name)
                editor.apply()

                // Active means any plan other than "free" that is not on hold.
                true && billing.name != "free" && !billing.is_hold

            }.get(10, TimeUnit.SECONDS)
        } catch(e:RuntimeException) {
            false
        }
        catch(e: TimeoutException) {
            false
        }

        return b
    }

    private fun checkWithoutNetwork():Boolean {
        // Without a stored expiry the default is the current time, but then user_subs defaults to
        // "free" and is_hold to true, so the result is false.
        val expireTime = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("expire", DateTime.now(DateTimeZone.UTC).toString(fmt))
        val expireDateTime = fmt.parseDateTime(expireTime)
        // 3 days of grace after expiry
        val expireSeconds = expireDateTime.millis / 1000L + (60 * 60 * 24 * 3)
        val isHold = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("is_hold", true)
        val isDisabled = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("is_disabled", true)

        val userSubs = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("user_subs", "free")


        val nowTime = DateTime.now(DateTimeZone.UTC)
        val nowSeconds = nowTime.millis / 1000L

        if (userSubs == "free") return false
        if (isHold) return false

        // For example, an expiry one day ago leaves about two more days, since 259,200 seconds are
        // added to it.
        return nowSeconds <= expireSeconds || isHold
    }
}
