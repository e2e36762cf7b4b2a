/*
 * Hashes strings or bytes with MessageDigest and renders the digest as hex. The string hashes use
 * upper-case digits, while sha256bytes yields lower-case, so the two forms of the same data differ
 * in case.
 */
package com.alvolia.andrapp.utils

import java.security.MessageDigest

object HashUtils {
    fun sha512(input:String): String {
        return hashString("SHA-512", input);
    }
    fun sha256(input:String): String {
        return hashString("SHA-256", input);
    }
    fun sha1(input:String): String {
        return hashString("SHA-1", input);
    }
    fun sha256bytes(input:ByteArray): String {
        return byteHasher("SHA-256", input)
    }

    private fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789ABCDEF".toCharArray()
        val bytes = MessageDigest
                .getInstance(type)
                .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // Masking after the shift keeps negative bytes in range: byte -1 becomes int -1, and
            // (-1 shr 4) and 0x0f is 15, giving "FF".
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
    private fun byteHasher(type: String, input: ByteArray): String {
        val bytes = MessageDigest.getInstance(type).digest(input)
        var res = ""
        bytes.forEach {
            res += String.format("%02x", it)
        }
        return res
    }
}
