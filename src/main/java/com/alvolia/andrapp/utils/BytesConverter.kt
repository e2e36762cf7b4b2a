package com.alvolia.andrapp.utils

/**
 * Turns byte counts into whole units of 1024, with each division truncating toward zero.
 */
object BytesConverter {

    fun convertBytesToText(bytes : Long): String {
        val kb = bytes / 1024
        val mb = kb / 1024
        val gb = mb / 1024

        // The comparisons are strict, so 1,073,741,824 bytes gives gb = 1 and reads "1024 Mb".
        if(gb > 1) return "$gb Gb"
        if(mb > 1) return "$mb Mb"
        return "$kb Kb"
    }

    fun bytesToGb(bytes: Long): Float {
        // Truncation happens before the Float conversion, so 1.5 GB returns 1.0.
        return (((bytes / 1024) / 1024) / 1024).toFloat()
    }

    fun bytesToMb(bytes: Long): Float { return (((bytes / 1024) / 1024)).toFloat() }

}
