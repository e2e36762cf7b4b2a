// Stand-in for Anko commons (not served): the alert and toast helpers the app calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

/** A dialog showing [message]; the caller shows it with show(). */
fun Context.alert(message: CharSequence): AlertDialog.Builder = AlertDialog.Builder(this).setMessage(message)

/** Shows a short toast with the string resource [message]. */
fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
