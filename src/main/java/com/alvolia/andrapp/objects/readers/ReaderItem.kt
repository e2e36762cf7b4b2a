/*
 * Carries only a reader's id and name, a lighter form than Reader.
 */
package com.alvolia.andrapp.objects.readers

data class ReaderItem(val id: Long, val name: String)
