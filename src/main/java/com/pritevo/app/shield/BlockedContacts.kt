package com.pritevo.app.shield

/**
 * Pure, Room-free matching for the blocklist.
 *
 * Two-tier match:
 * - Name: match on the normalized display name.
 * - Phone: when the sender is number-like, match by normalized number against
 *   the stored phone or a number-like stored name.
 */
object BlockedContacts {

    private val PHONE_LIKE = Regex("^[\\d\\s+\\-()]+$")

    /** Lowercase and keep only letters/digits — tolerant name comparison. */
    fun normalizeName(s: String): String =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")

    /** Keep digits and '+', and strip common NL prefixes
     *  ("+31…" / "0…") so a local-format number and an international number for the
     *  same subscriber compare equal. */
    fun normalizePhone(s: String): String =
        s.filter { it.isDigit() || it == '+' }
            .removePrefix("+31")
            .removePrefix("0")

    /**
     * @param entries the current blocklist.
     * @param sender  the sender name, or the phone number when no name is known.
     */
    fun isBlocked(entries: List<BlockedContact>, sender: String): Boolean {
        // 1. Name match — exact, using the normalized name.
        val nSender = normalizeName(sender)
        // The isNotEmpty check matters because a sender made only of punctuation normalizes to "".
        // Without it, it would match any entry whose name also normalizes to "".
        if (nSender.isNotEmpty() && entries.any { normalizeName(it.senderName) == nSender }) {
            return true
        }

        // 2. Phone — only when the sender is number-like, so a display name
        //    can never collide with a blocked number.
        if (!PHONE_LIKE.matches(sender)) return false
        // Both "+31 6 1234 5678" and "06-12345678" become "612345678", so they compare equal.
        val nPhone = normalizePhone(sender)
        // A sender like "( )" is phone-like but normalizes to "", and "" must never count as a
        // match.
        if (nPhone.isEmpty()) return false
        if (entries.any { it.senderPhone.isNotBlank() && normalizePhone(it.senderPhone) == nPhone }) {
            return true
        }
        // A number also matches an entry that was blocked BY number
        // (phone-like senderName, compared in normalized form).
        return entries.any { PHONE_LIKE.matches(it.senderName) && normalizePhone(it.senderName) == nPhone }
    }
}
