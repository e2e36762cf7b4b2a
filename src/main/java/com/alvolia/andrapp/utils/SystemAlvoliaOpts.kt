/*
 * Tags Crashlytics reports with the locally stored user's id, email and full name.
 */
package com.alvolia.andrapp.utils

import android.content.Context

import com.alvolia.andrapp.database.helpers.UserDBHelper
import com.crashlytics.android.Crashlytics

import org.jetbrains.anko.doAsync

object SystemAlvoliaOpts {
    fun setCrashalyticsUser(context: Context) {
        // The database read runs in the background; with no stored user, nothing is set.
        doAsync {
            val user = UserDBHelper(context).read();
            if (user!=null) {
                Crashlytics.setUserIdentifier(user.id.toString());
                Crashlytics.setUserEmail(user.email);
                Crashlytics.setUserName(user.full_name);
            }
        }
    }
}
