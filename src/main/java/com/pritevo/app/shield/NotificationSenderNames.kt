package com.pritevo.app.shield

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Extracts sender names from a notification title. Several names are separated
 * by ':'; a trailing message count such as "(2 berichten)" is stripped, and
 * blank or phone-number-only parts are dropped. Pure logic without Android.
 */
object NotificationSenderNames {
    /**
     * Matches only at the end of each part.
     */
    private val COUNT_SUFFIX = Regex(
        """\s*\(\s*\d+\s+(berichten|bericht|messages|message|nachrichten|nachricht)\s*\)\s*$""",
        RegexOption.IGNORE_CASE,
    )
    private val PHONE_ONLY = Regex("""^[\d\s+\-()]+$""")
    // Bidi and zero-width characters, stripped before parsing.
    private val INVISIBLE = Regex("[\u200B-\u200F\u202A-\u202E\uFEFF]")

    /**
     * "Anna: Bob (2 berichten): +31 6 12" becomes ["Anna", "Bob"]. Duplicates are dropped, keeping
     * first-seen order.
     */
    fun parse(title: String): List<String> {
        val cleaned = INVISIBLE.replace(title, "").trim()
        if (cleaned.isBlank()) return emptyList()
        return cleaned.split(':')
            .map { it.trim().replace(COUNT_SUFFIX, "").trim() }
            .filter { it.isNotBlank() && !PHONE_ONLY.matches(it) }
            .distinct()
    }
}
