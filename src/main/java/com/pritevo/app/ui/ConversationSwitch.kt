package com.pritevo.app.ui

// ── In-chat conversation switch ─────────────────────────────────

/**
 * Number of chatty conversation turns before the conversation proposes
 * the switch itself.
 */
const val CHATTY_TURNS_BEFORE_PROPOSING = 3

private val DECLINES = listOf(
    "", "neen", "", "liever niet", "niet nu", "straks", "later",
)

private val AGREES = listOf(
    "", "jazeker", "jawel", "ja hoor", "ja graag", "graag", "prima",
    "goed", "", "", "", "okee", "", "",
    "is goed", "prima idee",
)

/**
 * Whether this utterance agrees to a proposed switch: it is not a decline
 * and starts with an affirmative phrase.
 */
fun agreesToSwitch(text: String): Boolean {
    if (declinesSwitch(text)) return false
    return AGREES.any { text.startsWithPhrase(it) }
}

/**
 * Whether this utterance declines a proposed switch (starts with "neen",
 * "liever niet", "niet nu", "later", …).
 */
fun declinesSwitch(text: String): Boolean =
    DECLINES.any { text.startsWithPhrase(it) }

// True when the trimmed, lowercased text starts with [phrase] as a whole word.
private fun String.startsWithPhrase(phrase: String): Boolean {
    val t = trim().lowercase()
    if (!t.startsWith(phrase)) return false
    val next = t.getOrNull(phrase.length) ?: return true
    return !next.isLetterOrDigit()
}
