/*
 * A bound mutable property reference to BookActivity.onboardLerning that reads and writes the
 * field on the given activity.
 */
package com.alvolia.andrapp

import com.alvolia.andrapp.support.OnboardLerning
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BookActivityOnboardLerningRef(v: BookActivity) :
  MutablePropertyReference0Impl(v, BookActivity::class.java, "onboardLerning", "getOnboardLerning()Lcom/alvolia/andrapp/support/OnboardLerning;", 0){
  override fun get() = (receiver as BookActivity).onboardLerning

  /**
   * The cast is to non-null OnboardLerning, so setting null throws.
   */
  override fun set(value: Any?) {
    (receiver as BookActivity).onboardLerning = value as OnboardLerning
  }
}
