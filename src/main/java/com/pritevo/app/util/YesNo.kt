package com.pritevo.app.util

private val LEADING_YES = setOf("", "", "", "", "")
private val LEADING_NO = setOf("", "nope", "neen")

/**
 * Interpret a short reply as yes (true) or no (false), else null.
 *
 * Matching is on the whole reply first; when that gives no answer, the first
 * word of the reply is checked against a small known set.
 */
fun matchesYesNo(text: String): Boolean? {
    val t = text.lowercase().trim(*charArrayOf())
    when (t) {
        "ja", "ja hoor", "ja graag", "ok", "oké", "goed", "klopt", "prima",
        "doe maar", "ja goed" -> return true
        "nee", "nee hoor", "nee laat maar", "laat maar", "niet doen" -> return false
    }
    // Fall back on the first word of the reply.
    val first = t.substringBefore(' ').trim(*charArrayOf())
    return when (first) {
        in LEADING_YES -> true
        in LEADING_NO -> false
        else -> null
    }
}

/**
 * True when one of the first three words of [text] is a yes/no keyword, on
 * its own or directly followed by ',', '.' or '!'.
 */
fun looksLikeYesNoReply(text: String): Boolean {
    val toks = text.lowercase().trim().split(' ').take(3)
    val keywords = listOf("", "", "", "", "", "", "", "", "")
    return toks.any { t -> keywords.any { t == it || t.startsWith("$it,") || t.startsWith("$it.") || t.startsWith("$it!") } }
}
