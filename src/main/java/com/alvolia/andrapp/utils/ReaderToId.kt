/*
 * Looks up a reader id by exact, case-sensitive name, returning the first matching reader's id or
 * null when none matches.
 */
package com.alvolia.andrapp.utils

import com.alvolia.andrapp.objects.readers.ReaderItem

object ReaderToId {
    fun readerToId(readerName: String, readers: ArrayList<ReaderItem>) : Long? {
        for(i in readers) {
            if(i.name == readerName) {
                return i.id
            }
        }
        return null
    }
}
