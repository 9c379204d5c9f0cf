package com.pritevo.app.shield

import com.pritevo.app.shield.rules.ShieldRules

/**
 * Pure decision logic for an incoming call.
 *
 * The Android adapter [CallShieldService] extracts the inputs — the number, and
 * whether it's a known/saved contact — plus the current [ShieldRules] snapshot,
 * and hands them here.
 *
 * Decision rules, in order:
 * 1. Number whose normalized form starts with any normalized scam number
 *    prefix in rules → [Decision.LISTED_SCAM], even for a known contact.
 * 2. Known/saved contact → [Decision.KNOWN].
 * 3. Otherwise → [Decision.UNKNOWN].
 *
 * The number is never persisted or logged here.
 */
object CallShieldDecision {

    enum class Decision { KNOWN, UNKNOWN, LISTED_SCAM }

    fun decide(number: String, known: Boolean, rules: ShieldRules): Decision {
        val n = normalize(number)
        // Prefixes are checked before the known flag, so a saved contact on a listed prefix still
        // yields LISTED_SCAM.
        val listed = rules.scamNumberPrefixes.any { prefix ->
            val p = normalize(prefix)
            // An empty prefix is skipped because startsWith("") would flag every number.
            p.isNotEmpty() && n.startsWith(p)
        }
        return if (listed) Decision.LISTED_SCAM else if (known) Decision.KNOWN else Decision.UNKNOWN
    }

    /**
     * Strip formatting; keep a leading '+'; map a leading '00' to '+'.
     * A leading single '0' is treated as the Dutch national prefix (+31).
     */
    internal fun normalize(number: String): String {
        val digits = number.filter { it.isDigit() || it == '+' }
        val hasPlus = digits.startsWith("+")
        // A '+' that is not the first character is dropped here.
        val withoutPlus = digits.filter { it.isDigit() }
        return when {
            hasPlus -> "+$withoutPlus"
            // The "00" check must run before the single-"0" branch. For example, "0031 20 123"
            // gives "+3120123", and so do "020-123" and "+31 20 123".
            withoutPlus.startsWith("00") -> "+${withoutPlus.removePrefix("00")}"
            withoutPlus.startsWith("0") -> "+31${withoutPlus.removePrefix("0")}"
            else -> withoutPlus
        }
    }
}
