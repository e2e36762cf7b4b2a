/*
 * A bound mutable property reference to BookActivity.mMediaController: get reads the field on the
 * receiver activity, and set writes it.
 */
package com.alvolia.andrapp

import android.support.v4.media.session.MediaControllerCompat
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BookActivityMediaControllerRef(v: BookActivity) :
  MutablePropertyReference0Impl(v, BookActivity::class.java, "mMediaController", "getMMediaController()Landroid/support/v4/media/session/MediaControllerCompat;", 0){
  override fun get() = (receiver as BookActivity).mMediaController

  /**
   * null is accepted; any non-MediaControllerCompat value throws ClassCastException.
   */
  override fun set(value: Any?) {
    (receiver as BookActivity).mMediaController = value as MediaControllerCompat?
  }
}
