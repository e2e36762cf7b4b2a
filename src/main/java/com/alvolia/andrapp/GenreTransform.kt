/*
 * Hands each genre string to the tag view unchanged, as its label.
 */
package com.alvolia.andrapp

import com.github.tommykw.tagview.DataTransform

class GenreTransform : DataTransform<String> {
    override fun transfer(item: String): String {
        return item
    }
}
