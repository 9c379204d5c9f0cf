/*
 * Returns true when text seems to hold a PIN or password, a verification code, a 13-to-19-digit
 * card number, or a phrase made only of 12 to 24 words; the checks run in that order.
 */
package com.pritevo.app.memory

object ProhibitedDataFilter {
    private val PIN_OR_PASSWORD = Regex("(pincode|pin.?code|wachtwoord|password|toegangscode)\\D{0,10}[\\w!@#$%^&*]{3,}", RegexOption.IGNORE_CASE)
    private val VERIFICATION_CODE = Regex("(verificatiecode|otp|eenmalige code|sms.?code)\\D{0,10}\\d{4,8}", RegexOption.IGNORE_CASE)
    private val CARD_NUMBER = Regex("\\b(?:\\d[ -]?){13,19}\\b")
    private val SEED_PHRASE_CANDIDATE = Regex("^[a-z]+(?:\\s+[a-z]+){11,23}$")

    fun detect(text: String): Boolean {
        // Lowercasing lets the case-sensitive word-list pattern match capitalised words, and
        // trimming keeps outer spaces from breaking its anchors.
        val normalized = text.trim().lowercase()
        if (PIN_OR_PASSWORD.containsMatchIn(normalized)) return true
        if (VERIFICATION_CODE.containsMatchIn(normalized)) return true
        if (looksLikeCardNumber(normalized)) return true
        if (SEED_PHRASE_CANDIDATE.matches(normalized)) return true
        return false
    }

    private fun looksLikeCardNumber(text: String): Boolean {
        val match = CARD_NUMBER.find(text) ?: return false
        val digits = match.value.filter(Char::isDigit)
        return digits.length in 13..19
    }
}
