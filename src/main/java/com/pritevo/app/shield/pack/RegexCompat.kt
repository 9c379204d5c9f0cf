package com.pritevo.app.shield.pack

import java.util.regex.Pattern

/**
 * Compiles pack patterns with the regex semantics the packs are written for (the fixtures in
 * [ShieldParity]): `\d`, `\w` and `\b` are ASCII-only, `\s` is the Unicode space set without
 * U+0085, and `.` stops only at \n, \r, U+2028 and U+2029. These escapes and `.` are rewritten to
 * explicit classes, so the result does not depend on the platform's regex engine.
 */
object RegexCompat {

    private const val WORD = "a-zA-Z0-9_"
    private const val DIGIT = "0-9"
    private const val SPACE = "\\t\\n\\x0B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF"
    private const val DOT = "[^\\n\\r\\u2028\\u2029]"
    private const val BOUNDARY = "(?:(?<=[$WORD])(?![$WORD])|(?<![$WORD])(?=[$WORD]))"
    private const val NON_BOUNDARY = "(?:(?<=[$WORD])(?=[$WORD])|(?<![$WORD])(?![$WORD]))"

    /** Case-insensitive, as pack patterns are matched against lower-cased text. */
    fun compile(pattern: String): Pattern =
        Pattern.compile(translate(pattern), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)

    fun compileCaseSensitive(pattern: String): Pattern = Pattern.compile(translate(pattern))

    internal fun translate(pattern: String): String {
        val out = StringBuilder(pattern.length + 16)
        var inClass = false
        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            if (c == '\\' && i + 1 < pattern.length) {
                val e = pattern[i + 1]
                val set = when (e) {
                    'd', 'D' -> DIGIT
                    'w', 'W' -> WORD
                    's', 'S' -> SPACE
                    else -> null
                }
                when {
                    set != null && e.isLowerCase() -> out.append(if (inClass) set else "[$set]")
                    set != null -> out.append("[^$set]")
                    !inClass && e == 'b' -> out.append(BOUNDARY)
                    !inClass && e == 'B' -> out.append(NON_BOUNDARY)
                    else -> out.append(c).append(e)
                }
                i += 2
                continue
            }
            when {
                inClass && c == ']' -> { inClass = false; out.append(c) }
                inClass && c == '[' -> out.append("\\[")
                inClass -> out.append(c)
                c == '[' -> {
                    inClass = true
                    out.append(c)
                    // A leading ']' (after an optional '^') is a literal, not the class's end.
                    if (pattern.startsWith("^", i + 1)) { out.append('^'); i++ }
                    if (pattern.startsWith("]", i + 1)) { out.append("\\]"); i++ }
                }
                c == '.' -> out.append(DOT)
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }
}
