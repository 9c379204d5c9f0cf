package com.pritevo.app.shield.pack

/**
 * Keeps a pattern that opens with an unbounded digit run (`\d+`, `\d*`, `\d{n,}`, the same with
 * `[0-9]`) from being retried at every digit of a long number: such a pattern may then only
 * start where a digit run starts. For these quantifiers `find()` gives the same verdict.
 */
object RegexHardening {

    private val LEADING_RUN = Regex("""^(?:\\d|\[0-9])(?:[+*]|\{\d+,\})""")

    fun anchorLeadingDigitRuns(pattern: String): String =
        if (LEADING_RUN.containsMatchIn(pattern)) "(?<!\\d)$pattern" else pattern
}
