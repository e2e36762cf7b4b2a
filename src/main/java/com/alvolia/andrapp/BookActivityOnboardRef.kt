/*
 * Exposes the activity's onboardLerning field as a mutable property reference bound to that
 * activity.
 */
package com.alvolia.andrapp

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BookActivityOnboardRef(bookActivity: BookActivity) : MutablePropertyReference0Impl(bookActivity, BookActivity::class.java, "onboardLerning", "getOnboardLerning()Lcom/alvolia/andrapp/support/OnboardLerning;", 0) {
    override fun get(): Any? {
        return (receiver as BookActivity).onboardLerning
    }

    /**
     * The argument is cast to OnboardLerning, so null or any other type throws.
     */
    override fun set(value: Any?) {
        (receiver as BookActivity).onboardLerning = value as com.alvolia.andrapp.support.OnboardLerning
    }
}
