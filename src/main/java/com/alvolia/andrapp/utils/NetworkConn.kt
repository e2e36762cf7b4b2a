/*
 * Reports connectivity from the active network's type name and connected state via
 * ConnectivityManager. isNetworkConnected first checks a "server_maintaince" timestamp in
 * "AppCache" and reports offline until that time passes, so callers treat maintenance like no
 * network. Caught exceptions are read as not connected; isMobile catches none.
 */
package com.alvolia.andrapp.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkConn {
    fun isWifi(context: Context): Boolean {
        val conn_m = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            return conn_m.activeNetworkInfo != null && conn_m.activeNetworkInfo!!.typeName == "WIFI" && conn_m.activeNetworkInfo!!.isConnected
        } catch (e: IllegalStateException) {
            return false
        }
    }
    fun isMobile(context: Context): Boolean {
        val conn_m = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return conn_m.activeNetworkInfo != null && conn_m.activeNetworkInfo!!.typeName == "MOBILE" && conn_m.activeNetworkInfo!!.isConnected
    }
    fun netStatus(context: Context): String {
        val conn_m = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            // Wi-Fi is tested before mobile; any other type, or no active network, gives
            // "unknown".
            if(conn_m.activeNetworkInfo != null && conn_m.activeNetworkInfo!!.typeName == "WIFI" && conn_m.activeNetworkInfo!!.isConnected) {return "wifi"}
            if(conn_m.activeNetworkInfo != null && conn_m.activeNetworkInfo!!.typeName == "MOBILE" && conn_m.activeNetworkInfo!!.isConnected) {return "mobile"}
            return "unknown"
        } catch (e: RuntimeException) {return "unknown"}
    }
    fun isNetworkConnected(context: Context): Boolean {
        val maintainceUntil = context.getSharedPreferences("AppCache", Context.MODE_PRIVATE).getLong("server_maintaince", 0)
        // The stored value is compared as epoch milliseconds; the default 0 means no maintenance
        // window is active.
        if(maintainceUntil > System.currentTimeMillis()) {
            return false
        } else {
            val conn_m = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                return conn_m.activeNetworkInfo != null && conn_m.activeNetworkInfo!!.isConnected
            } catch (e: IllegalStateException) {
                return false
            }
        }
    }
}
