package com.pritevo.app.memory

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Short references for blocks: a prefix plus the first 16 hex characters of the
 * block's SHA-256.
 */
object BlockRefs {
    @Throws(NoSuchAlgorithmException::class)
    fun popup(block: String): String = "popup-" + digest(block)

    @Throws(NoSuchAlgorithmException::class)
    fun enrollment(block: String): String = "enroll-" + digest(block)

    @Throws(NoSuchAlgorithmException::class)
    private fun digest(block: String): String {
        // UTF-8 keeps references independent of the platform charset.
        val d = MessageDigest.getInstance("SHA-256").digest(block.toByteArray(Charsets.UTF_8))
        // "%02x" keeps leading zeros, so 16 characters are exactly the first 8 digest bytes.
        return d.joinToString("") { "%02x".format(it) }.take(16)
    }
}
