/*
 * Reads the Play Store install referrer broadcast and, when the referrer mentions utm_campaign,
 * stores its utm_term value in the AppCache preferences under referer_code.
 */
package com.alvolia.andrapp.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UtmReferersReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context?, i: Intent?) {
        if(i != null && c != null && i.action == "com.android.vending.INSTALL_REFERRER"){
            val hstore: MutableMap<String, String> = HashMap()
            val referrer = i.extras.getString("referrer")
            // A referrer without the text utm_campaign anywhere is ignored, even if it holds
            // utm_term.
            if(referrer != null && referrer.contains("utm_campaign")){
                // For example, "utm_campaign=x&utm_term=abc" becomes {utm_campaign=x,
                // utm_term=abc}; pieces without exactly one "=" are dropped, a repeated key keeps
                // its last value, and nothing is URL-decoded.
                referrer.split("&").forEach {
                    val t = it.split("=")
                    if(t.size == 2){
                        hstore[t[0]] = t[1]
                    }
                }

                if(hstore.size > 0) {
                    if (hstore.containsKey("utm_term")) {
                        val pref = c.getSharedPreferences("AppCache", 0)
                        pref.edit().putString("referer_code", hstore["utm_term"]).apply()
                    }
                }

            }
        }
    }

}
