package com.pritevo.app.shield.pack

/**
 * Built-in regex-semantics fixtures: each pattern/text pair records whether
 * [RegexCompat] is expected to find a match.
 */
object ShieldParity {

    /** The fixtures; each case must itself pass exactly. */
    private val CASES = listOf(
        Case("\\d", "\u0663", false),
        Case("\\d", "3", true),
        Case("[\\d]", "\u0663", false),
        Case("\\D", "\u0663", true),
        Case("\\w", "\u0628", false),
        Case("\\w", "_", true),
        Case("[\\w]", "\u00e9", false),
        Case("\\W", "\u0628", true),
        Case("\\bfoo\\b", "\u0628foo\u0628", true),
        Case("\\bfoo\\b", "xfoo", false),
        Case("\\Boo", "foo", true),
        Case("a\\sb", "a\u00a0b", true),
        Case("a\\sb", "a\u0085b", false),
        Case("a.b", "a\u0085b", true),
        Case("a.b", "a\nb", false),
    )

    private class Case(val pattern: String, val text: String, val matches: Boolean)

    /**
     * Describes every fixture whose `Matcher.find` verdict differs from its
     * expectation. Empty when every fixture still holds.
     */
    fun failures(): List<String> = CASES.mapNotNull { case ->
        val matched = RegexCompat.compile(case.pattern).matcher(case.text).find()
        // find() accepts a match anywhere in the text, so \Boo holds on "foo".
        if (matched == case.matches) {
            null
        } else {
            "pattern ${case.pattern} on U+${case.text.map { it.code.toString(16) }} " +
                "expected ${case.matches}"
        }
    }

    val caseCount: Int get() = CASES.size

    /**
     * Checks that every literal the rules' patterns use is provable under the
     * fold map: for each pattern character with a literal, every BMP code unit
     * (lowercased) it matches must fold to text containing that literal. Then,
     * for every fold that expands a single char to two or more, both directions
     * (pattern = fold, text = char and vice versa) are checked the same way.
     */
    fun foldFailures(rules: ShieldRules): List<String> {
        // Escapes every non-alphanumeric character so it is matched literally.
        fun escaped(s: String): String = s.map {
            // Letters and digits stay bare because a backslash before them would form classes or
            // backreferences such as \d or \1.
            if (it.isLetterOrDigit()) it.toString() else "\\$it"
        }.joinToString("")

        val failures = ArrayList<String>()
        // Distinct characters from every pattern source, syntax characters included, sorted so
        // failures list in code-point order.
        val alphabet = rules.patternSources.values
            .flatMap { it.toList() }
            .toSortedSet()
        for (p in alphabet) {
            val lit = ShieldFold.literal(p) ?: continue
            // One matcher per pattern character, reset for each of the 63,488 non-surrogate code
            // units.
            val probe = RegexCompat.compile(escaped(p.toString())).matcher("")
            // Every BMP code unit except surrogates, lowercased first like every haystack.
            for (x in 0 until 0x10000) {
                // Surrogate code units are not characters on their own.
                if (x in 0xD800..0xDFFF) continue
                val t = lowerSimple(x.toChar().toString())
                // A failure is a regex match the fold cannot back: the literal is absent from the
                // folded text.
                if (probe.reset(t).find() && lit !in ShieldFold.fold(t)) {
                    failures.add("U+%04X ~ U+%04X".format(p.code, x))
                }
            }
        }
        // Every multi-char fold needs both rule directions: a pattern equal to
        // the whole fold, and a pattern for the source char.
        for (c in 0x00B5 until 0x10000) {
            if (c in 0xD800..0xDFFF) continue
            val from = ShieldFold.of(c.toChar()) ?: continue
            if (from.length < 2) continue
            val fromS = c.toChar().toString()
            for ((pat, haystack) in listOf(from to fromS, fromS to from)) {
                val lit = pat.map { ShieldFold.literal(it) ?: "" }.joinToString("")
                // The detector sees the lowercased text, so probe exactly that.
                val t = lowerSimple(haystack)
                if (RegexCompat.compile(escaped(pat)).matcher(t).find() && lit !in ShieldFold.fold(t)) {
                    // Reference equality suffices: pat is from itself in the first pair, and fromS
                    // is never as long as from.
                    failures.add("U+%04X (%s side)".format(c, if (pat === from) "fold" else "char"))
                }
            }
        }
        return failures
    }
}
