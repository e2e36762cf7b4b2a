/*
 * Keeps the CPU awake, and Wi-Fi active, under one tag: lock acquires a partial wake lock and, on
 * Wi-Fi, a Wi-Fi lock; unlock releases whichever is held; reLock releases then acquires, so a new
 * timeout takes effect.
 */
package com.alvolia.andrapp.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager

class SystemResourceLocker(private val context: Context, private val lockTag: String) {
    private var wakeLock : PowerManager.WakeLock
    private val wifiLock : WifiManager.WifiLock
    init {
        var pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag)

        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager;
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, lockTag);
    }

    /**
     * A wake lock already held is left alone, so a timeout passed then has no effect; the Wi-Fi
     * lock is skipped when is_downloaded is true.
     */
    fun lock(timeout: Long?=null, is_downloaded: Boolean=false) {
        if (!wakeLock.isHeld) {
            if (timeout == null) {
                wakeLock.acquire();
            }
            if (timeout != null) {
                wakeLock.acquire(timeout);
            }
        }

        if ((NetworkConn.isWifi(context) && !wifiLock.isHeld) && !is_downloaded) {
            // Not reference counted, so the single release in unlock frees it however often it was
            // acquired.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
    }

    fun reLock(timeout: Long?=null, is_downloaded: Boolean=false) {
        unlock();
        lock(timeout, is_downloaded);
    }

    fun unlock() {
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        if (wifiLock.isHeld) {
            wifiLock.release();
        }
    }
}
