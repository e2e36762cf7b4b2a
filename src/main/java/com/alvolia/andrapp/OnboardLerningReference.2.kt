package com.alvolia.andrapp

import com.alvolia.andrapp.support.OnboardLerning
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound mutable property reference to BookActivity.onboardLerning
internal class OnboardLerningReference(private val bookActivity: BookActivity) : MutablePropertyReference0(bookActivity) {
  override fun get(): Any? = bookActivity.onboardLerning

  override fun set(value: Any?) {
    // The cast throws ClassCastException for any value that is neither null nor an OnboardLerning.
    bookActivity.onboardLerning = value as OnboardLerning?
  }

  override val name: String
    get() = "onboardLerning"

  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(BookActivity::class.java)

  /**
   * The JVM descriptor of the getter, which takes no arguments and returns OnboardLerning. It must
   * match the property's real accessor.
   */
  override fun getSignature(): String = "getOnboardLerning()Lcom/alvolia/andrapp/support/OnboardLerning;"
}
