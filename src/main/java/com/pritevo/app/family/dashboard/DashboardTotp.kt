/*
 * Derives a short time-based code from a Base32 secret: the secret is decoded to key bytes, the
 * time is cut into fixed steps, and the step number is signed with HMAC-SHA1 and truncated to
 * decimal digits. secondsRemaining uses the same step arithmetic, so callers should pass both
 * functions the same stepSeconds.
 */
package com.pritevo.app.family.dashboard

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow

/**
 * 4-digit TOTP (HMAC-SHA1) with a default step of 60 seconds.
 */
object DashboardTotp {

    private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun code(
        secret: String,
        digits: Int = 4,
        stepSeconds: Long = 60L,
        atMs: Long = System.currentTimeMillis(),
    ): String {
        val key = base32Decode(secret)
        // For example, atMs 125000 with a 60-second step gives counter 2, so every instant from
        // 120 to 179 seconds yields the same code.
        val counter = (atMs / 1000) / stepSeconds
        val counterBytes = ByteArray(8)
        for (i in 7 downTo 0) {
            counterBytes[i] = (counter shr (8 * (7 - i))).toByte()
        }
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val hmac = mac.doFinal(counterBytes)
        // The low four bits of the last byte pick an offset from 0 to 15, and the 20-byte SHA-1
        // output keeps offset+3 in range. The 0x7f mask keeps the value non-negative.
        val offset = hmac[hmac.size - 1].toInt() and 0xf
        val binCode = ((hmac[offset].toInt() and 0x7f) shl 24) or
            ((hmac[offset + 1].toInt() and 0xff) shl 16) or
            ((hmac[offset + 2].toInt() and 0xff) shl 8) or
            (hmac[offset + 3].toInt() and 0xff)
        // With 4 digits the modulus is 10000, and padStart keeps leading zeros, so 42 becomes
        // 0042.
        val mod = 10.0.pow(digits.toDouble()).toInt()
        return (binCode % mod).toString().padStart(digits, '0')
    }

    fun secondsRemaining(stepSeconds: Long = 60L, atMs: Long = System.currentTimeMillis()): Long {
        // At 125 seconds with a 60-second step, 5 seconds have elapsed and 55 remain, so the
        // result always lies from 1 to stepSeconds.
        val elapsedInStep = (atMs / 1000) % stepSeconds
        return stepSeconds - elapsedInStep
    }

    /**
     * Characters outside the alphabet are skipped, and trailing bits that don't fill a whole byte
     * are dropped.
     */
    private fun base32Decode(secret: String): ByteArray {
        val clean = secret.uppercase().trimEnd('=')
        val bits = StringBuilder()
        for (c in clean) {
            val idx = BASE32_ALPHABET.indexOf(c)
            if (idx == -1) continue
            bits.append(idx.toString(2).padStart(5, '0'))
        }
        val out = mutableListOf<Byte>()
        var i = 0
        while (i + 8 <= bits.length) {
            out.add(bits.substring(i, i + 8).toInt(2).toByte())
            i += 8
        }
        return out.toByteArray()
    }
}
