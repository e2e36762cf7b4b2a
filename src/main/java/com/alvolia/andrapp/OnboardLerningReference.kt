/*
 * Exposes the activity's onboardLerning property as a Kotlin mutable property reference, so code
 * that takes a KMutableProperty0 can read and write it through get and set.
 */
package com.alvolia.andrapp

import com.alvolia.andrapp.support.OnboardLerning
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class OnboardLerningReference(private val activity: BookActivity): MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return activity.onboardLerning
    }

    override val name: String
        get() = "onboardLerning"

    override fun set(value: Any?) {
        // Any value that is not OnboardLerning, null included, throws here.
        activity.onboardLerning = value as OnboardLerning
    }

    override fun getOwner(): KDeclarationContainer? {
        return Reflection.getOrCreateKotlinClass(BookActivity::class.java)
    }

    /**
     * Must match the JVM descriptor of the getter on BookActivity, which returns OnboardLerning.
     */
    override fun getSignature(): String {
        return "getOnboardLerning()Lcom/alvolia/andrapp/support/OnboardLerning;"
    }
}
