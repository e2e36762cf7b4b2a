/*
 * A reflection property reference for PlayerBuilder.longOps. It lets code expecting a mutable
 * property reference read and write the builder's progress bar directly. Name, owner and signature
 * together identify the property to Kotlin reflection.
 */
package com.alvolia.andrapp.audio

import android.widget.ProgressBar
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class LongOpsReference (private val builder: PlayerBuilder) :
        MutablePropertyReference0(builder) {
    override fun get(): ProgressBar? {
        return builder.longOps
    }

    override fun set(value: Any?) {
        // Throws for any value other than a ProgressBar; longOps is lateinit, so null is refused too.
        builder.longOps = value as ProgressBar
    }

    override val name: String get() {
        return "longOps"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PlayerBuilder::class.java)
    }

    /**
     * This is the getter's JVM signature. A progress bar is returned with no parameters, and it
     * must match the real getter for reflection lookups.
     */
    override fun getSignature(): String {
        return "getLongOps()Landroid/widget/ProgressBar;"
    }

}
