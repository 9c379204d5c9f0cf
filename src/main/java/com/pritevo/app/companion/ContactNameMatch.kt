package com.pritevo.app.companion

/**
 * Whether incoming message names identify the household contact a device points at.
 */
object ContactNameMatch {
    fun normalize(name: String): String = name
        .filter { it.isLetterOrDigit() || it.isWhitespace() }
        .trim()
        .lowercase()
        .replace(Regex("\\s+"), " ")

    fun matches(sender: String, contact: String): Boolean {
        val s = normalize(sender)
        val c = normalize(contact)
        if (s.isBlank() || c.isBlank()) return false
        // The sender may be the first word(s) of the contact: "an" matches "An de Vries", not
        // "Anna".
        return c == s || c.startsWith("$s ")
    }
}
