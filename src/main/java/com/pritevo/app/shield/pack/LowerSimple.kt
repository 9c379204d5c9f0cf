package com.pritevo.app.shield.pack

/**
 * Locale-independent simple lowercasing: each code point maps to its simple (one-to-one)
 * lowercase form, with no special casing by language or context.
 */
fun lowerSimple(s: String): String {
    val out = StringBuilder(s.length)
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        out.appendCodePoint(Character.toLowerCase(cp))
        i += Character.charCount(cp)
    }
    return out.toString()
}

@JvmName("lowerSimpleOf")
fun String.lowerSimple(): String = lowerSimple(this)
