/*
 * Decides when to show four start-up dialogs (update notice, subscription prompt, server-sent
 * start message and rating request) and builds them with MaterialDialog. Each method works on its
 * own and returns a MaterialDialog reference, or null. The subscribe and rate prompts keep their
 * timestamps and opt-out flag in the "UserSettings" preferences. Start messages keep one seen-flag
 * per message id in "StartMessages". The update and start-message checks fetch from SystemApi in
 * doAsync and build the dialog in the uiThread callback. The chosen rating is sent through UserApi
 * on a background thread.
 */
package com.alvolia.andrapp.support

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.RatingBar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.alvolia.andrapp.R
import com.alvolia.andrapp.SubsListActivity
import com.alvolia.andrapp.api.SystemApi
import com.alvolia.andrapp.api.UserApi
import com.alvolia.andrapp.utils.NetworkConn
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import java.util.concurrent.ExecutionException
import javax.net.ssl.SSLException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object PeriodicalStartOps {
    private var subsMessagePeriod: Int = 48

    fun showUpdateMessage(c: Context): MaterialDialog? {
        var msgDialog: MaterialDialog? = null
        var installedVersion: Long = 0L

        // longVersionCode exists from API 28; older devices use the Int versionCode widened to
        // Long, so both branches compare the same way with the server value.
        if (Build.VERSION.SDK_INT >= 28) {
            installedVersion = c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
        } else {
            installedVersion = c.packageManager.getPackageInfo(c.packageName, 0).versionCode.toLong()
        }

        // When offline, no version lookup runs and no dialog is attempted.
        if (!NetworkConn.isNetworkConnected(c)) {
            return null
        }

        doAsync {
            // The network call runs off the main thread; its result is only used inside uiThread,
            // where the dialog is built.
            var releaseV = SystemApi(c).versionCode()

            uiThread {
                // A null reply or a release code that is not higher shows nothing; e.g. installed
                // 41 and release 42 shows the dialog, while 42 and 42 does not.
                if (releaseV != null && releaseV > installedVersion) {
                    msgDialog = MaterialDialog(c).show {
                        title(R.string.new_version_title)
                        message(R.string.new_version_desc)

                        negativeButton(R.string.close_text)
                        positiveButton(R.string.new_version_btn) {
                            // The market: scheme opens the store app; where no app handles it,
                            // ActivityNotFoundException is thrown and the catch opens the web page
                            // for the same package id.
                            try {
                                c.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW, Uri.parse(
                                            "market://details?id=${c.packageName}"
                                        )
                                    )
                                )
                            } catch (e: ActivityNotFoundException) {
                                c.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=${c.packageName}")
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        return msgDialog
    }

    fun showSubscribeMessage(c: Context, retry: Boolean = true): MaterialDialog? {
        var msgDialog: MaterialDialog? = null
        // 0 is the default when the key was never written, and counts as the first run.
        val subsTimestamp: Long = c.getSharedPreferences("UserSettings", MODE_PRIVATE)
            .getLong("subs-message-show-long", 0)

        // The first call only starts the clock and shows nothing, so the earliest prompt comes a
        // full period after that call.
        if (subsTimestamp == 0L) {
            c.getSharedPreferences("UserSettings", MODE_PRIVATE).edit()
                .putLong("subs-message-show-long", System.currentTimeMillis()).apply()
            return msgDialog
        }

        // Example: a stamp written 47 hours ago is under 172,800,000 ms, so nothing is shown; at
        // 49 hours the prompt goes ahead.
        if (subsTimestamp > 0L && ((System.currentTimeMillis() - subsTimestamp) < (subsMessagePeriod) * 60 * 60 * 1000)) {
            return msgDialog
        }

        if (!NetworkConn.isNetworkConnected(c)) {
            return msgDialog
        }

        try {
            // The layout root must be a WebView; otherwise the cast throws ClassCastException, a
            // RuntimeException caught below.
            val view = LayoutInflater.from(c)
                .inflate(R.layout.subsribe_webview_message, null) as WebView
            val locale = Locale.getDefault()
            // The page is chosen by the three-letter ISO language code, e.g. "eng" for an English
            // locale. The host comes from remote config, with a fixed fallback.
            view.loadUrl(RemoteConfigFB(c).getString("api_domain", "https://api.example") + "/api/v1/message/subscribe/${locale.getISO3Language()}")

            msgDialog = MaterialDialog(c).show {
                customView(view = view, dialogWrapContent = false)
                positiveButton(R.string.profile_subscriptions) {
                    c.startActivity(
                        Intent(
                            c,
                            SubsListActivity::class.java
                        )
                    )
                }
                negativeButton(R.string.no)
            }
            // The stamp is refreshed only after the dialog is shown, so a failed attempt keeps the
            // old time and is tried again on the next call.
            c.getSharedPreferences("UserSettings", MODE_PRIVATE).edit()
                .putLong("subs-message-show-long", System.currentTimeMillis()).apply()

        } catch (e1: InvocationTargetException) {
            // InvocationTargetException is a checked exception unrelated to RuntimeException; here
            // it ends the attempt with no dialog.
            return msgDialog
        } catch (i: IllegalArgumentException) {
            // Try the whole sequence again, once
            if (retry) msgDialog = showSubscribeMessage(c, false)
        } catch (e1: RuntimeException) {
            // IllegalArgumentException is itself a RuntimeException, so its catch must stay above
            // this one or the retry would never run. Any other runtime failure gives up without a
            // dialog.
            return msgDialog
        }

        return msgDialog
    }

    fun showStartMessage(c: Context): MaterialDialog? {
        var msgDialog: MaterialDialog? = null
        if (!NetworkConn.isNetworkConnected(c)) {
            return msgDialog
        }

        try {
            doAsync {
                var message = SystemApi(c).startMessage()

                uiThread {
                    // No message from the server means nothing to show.
                    if (message == null) {
                        return@uiThread
                    }

                    // Messages with show_on_every_start ignore the per-id record. Others show only
                    // while "StartMessages" has no true value stored under their id.
                    if (message.show_on_every_start || !(c.getSharedPreferences(
                            "StartMessages",
                            MODE_PRIVATE
                        ).getBoolean(message.id.toString(), false))
                    ) {
                        msgDialog = MaterialDialog(c).show {
                            message(text = message.message)
                            negativeButton(R.string.close_text) {
                                it.cancel()
                            }

                            // The action button appears only when the message enables it; its
                            // label and target URL both come from the message.
                            if (message.enable_action_btn) {
                                positiveButton(text = message.action_btn_text) {
                                    c.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(message.action_btn_url)
                                        )
                                    )
                                    it.cancel()
                                }
                            }
                        }
                        // One-time messages are marked seen right after their dialog is shown, so
                        // the same id is not shown again while that flag stays set.
                        if (!message.show_on_every_start) {
                            c.getSharedPreferences("StartMessages", MODE_PRIVATE).edit()
                                .putBoolean(message.id.toString(), true).apply()
                        }
                    }
                }
            }
        } catch (e: RuntimeException) {
        } catch (e: ExecutionException) {
        } catch (e: SSLException) {
        } catch (e: NoClassDefFoundError) {
        } catch (t: Throwable) {
        }
        return msgDialog
    }

    fun showRateBlock(c: Context): MaterialDialog? {
        var msgDialog: MaterialDialog? = null
        var firstOpen: Long =
            c.getSharedPreferences("UserSettings", MODE_PRIVATE).getLong("rate__first_open", 0)

        val hideRateSetMessage: Boolean =
            c.getSharedPreferences("UserSettings", MODE_PRIVATE)
                .getBoolean("rate__not_showing_me", false)

        // The first call records the first-open time and shows nothing.
        if (firstOpen == 0L) {
            c.getSharedPreferences("UserSettings", MODE_PRIVATE).edit()
                .putLong("rate__first_open", System.currentTimeMillis()).apply()
            return msgDialog
        }

        // The prompt needs more than 3 days (259,200,000 ms) since the stored time; e.g. 2 days
        // after the stamp, null is returned. An opt-out blocks it regardless of time.
        if (System.currentTimeMillis() - firstOpen <= (3 * 24 * 60 * 60 * 1000) || hideRateSetMessage) {
            return msgDialog
        }

        val rateDialog = MaterialDialog(c).show {
            title(R.string.rate_title_rating)
            customView(viewRes = R.layout.app_rate_set, dialogWrapContent = false)
            // With auto-dismiss off, each button handler must close the dialog itself through
            // it.cancel().
            noAutoDismiss()
            // "Later" resets the stored start time, so the prompt is postponed by another 3 days
            // rather than dropped.
            positiveButton(R.string.rate_show_me_later) {
                c.getSharedPreferences(
                    "UserSettings",
                    MODE_PRIVATE
                ).edit().putLong("rate__first_open", System.currentTimeMillis()).apply()
                it.cancel()
            }
            // The opt-out flag is only ever set to true in this file, so once set the prompt stays
            // hidden.
            negativeButton(R.string.rate_not_show_me) {
                c.getSharedPreferences("UserSettings", MODE_PRIVATE).edit()
                    .putBoolean("rate__not_showing_me", true).apply()
                it.cancel()
            }
        }
        msgDialog = rateDialog

        // Any rating change counts as the final answer. The value is sent in the background, the
        // prompt is disabled for good and the dialog closes.
        rateDialog.view.findViewById<RatingBar>(R.id.ratingBar)
            .setOnRatingBarChangeListener { ratingBar, fl, b ->
                doAsync {
                    UserApi(c).setAppRate(ratingBar.rating)
                }

                c.getSharedPreferences("UserSettings", MODE_PRIVATE).edit()
                    .putBoolean("rate__not_showing_me", true).apply()

                rateDialog.cancel()

                // Only ratings strictly above 4 open the store dialog; e.g. 4.5 or 5 does, 4.0
                // does not.
                if (ratingBar.rating > 4) {
                    msgDialog = MaterialDialog(c).show {
                        title(R.string.rate_title_rating)
                        customView(viewRes = R.layout.after_rate_message, dialogWrapContent = false)
                        positiveButton(R.string.rate_goto_gplay) {
                            // Same store-app-then-web fallback as the update dialog. The dialog is
                            // closed after either intent starts.
                            try {
                                c.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW, Uri.parse(
                                            "market://details?id=${c.packageName}"
                                        )
                                    )
                                )
                            } catch (e: ActivityNotFoundException) {
                                c.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=${c.packageName}")
                                    )
                                )
                            }
                            it.cancel()
                        }
                        noAutoDismiss()
                        negativeButton(R.string.no) {
                            it.cancel()
                        }
                    }
                }
            }
        return msgDialog
    }
}
