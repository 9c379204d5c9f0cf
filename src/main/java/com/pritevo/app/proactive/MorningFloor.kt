package com.pritevo.app.proactive

/**
 * Leest uit vrije-tekstregels de vroegste tijd waarop de abonnee gestoord mag worden.
 *
 * Testbaar zonder Android.
 */
object MorningFloor {

    /**
     * De ondergrens in minuten na middernacht: de hoogste tijd uit alle regels,
     * of `null` als geen enkele regel een tijd oplevert.
     */
    fun parse(rules: Collection<String>): Int? =
        rules.mapNotNull(::parseRule)
            .maxOrNull()

    fun parseRule(rule: String): Int? {
        // Lower-casing and a straight apostrophe let the patterns match mixed case and typographic
        // quotes.
        val text = rule.lowercase().replace('’', '\'')

        // Patterns run in list order. The first match with a valid time ends the rule, so later
        // patterns are not consulted.
        for (pattern in PATTERNS) {
            for (match in pattern.findAll(text)) {
                val minute = parseTime(match.groupValues[1]) ?: continue
                // Only times from 00:01 to 11:59 count as a floor: 'niet voor 13:00' gives 780 and
                // is skipped.
                if (minute in 1 until MAX_FLOOR_MINUTE) {
                    return minute
                }
            }
        }

        return null
    }

    private fun parseTime(raw: String): Int? {
        val value = raw.trim()

        Regex("""(\d{1,2})[:.](\d{2})""").matchEntire(value)?.let {
            val hour = it.groupValues[1].toInt()
            val minute = it.groupValues[2].toInt()
            // Example: '9.30' gives 9 * 60 + 30 = 570.
            return if (hour in 0..23 && minute in 0..59) hour * 60 + minute else null
        }

        if (value.startsWith("half")) {
            // Example: 'half een' gives 0 * 60 + 30 = 30.
            val hour = hourOf(value.removePrefix("half").trim()) ?: return null
            // 'half tien' = negen uur dertig: het uur ervoor plus een half uur.
            return if (hour in 1..12) (hour - 1) * 60 + 30 else null
        }

        val hour = hourOf(value) ?: return null
        // A bare hour is read as a morning hour: 'tien' gives 600, while 'twaalf' gives 720 and is
        // then rejected.
        return if (hour in 1..12) hour * 60 else null
    }

    /**
     * Digits are tried first, then the word table; any other word yields null.
     */
    private fun hourOf(word: String): Int? = word.toIntOrNull() ?: WORDS[word]

    /**
     * Each gap stops at '.', '!' or '?', so the time must appear in the same sentence.
     */
    private val PATTERNS: List<Regex> = listOf(
        // 'niet wakker maken / storen voor tien'.
        Regex("""\bniet\b[^.!?]*?\b(?:wakker|stor\w*|gestoord|lastig\s*vall\w*|lastiggevallen)\b[^.!?]*?\bvoor\s+(\d{1,2}[:.]\d{2}|half\s+(?:\d{1,2}|[a-zé]+)|\d{1,2}|[a-zé]+)"""),
        // 'pas vanaf tien'.
        Regex("""\bpas\s+vanaf\s+(\d{1,2}[:.]\d{2}|half\s+(?:\d{1,2}|[a-zé]+)|\d{1,2}|[a-zé]+)"""),
        // 'niet voor tien'.
        Regex("""\bniet\s+voor\s+(\d{1,2}[:.]\d{2}|half\s+(?:\d{1,2}|[a-zé]+)|\d{1,2}|[a-zé]+)"""),
    )

    private val WORDS = mapOf(
        "een" to 1,
        "één" to 1,
        "twee" to 2,
        "drie" to 3,
        "vier" to 4,
        "vijf" to 5,
        "zes" to 6,
        "zeven" to 7,
        "acht" to 8,
        "negen" to 9,
        "tien" to 10,
        "elf" to 11,
        "twaalf" to 12,
    )

    private const val MAX_FLOOR_MINUTE = 720
}
