package com.pritevo.app.proactive

/**
 * Verstaat of een spraaktranscript "is ingenomen" betekent.
 *
 * Negaties tellen wel degelijk ("nog niet", "weet ik niet"):
 * die moeten NIET als bevestiging tellen.
 */
object MedicationIntakeAnswer {

    private val TAKEN = Regex(
        // NL: (in)genomen, geslikt, "al gehad", "het al gehad";
        // EN: taken, took, swallowed, "already had", "had them".
        """\b(in)?genomen\b|\bgeslikt\b|\bal\s+gehad\b|\b(ze|die|het|hem)\s+(al\s+)?gehad\b|\b(taken|took|swallowed)\b|\balready\s+had\b|\bhad\s+(them|it|my\s+\w+)\b""",
    )
    // Mis-transcriptie "heb ze al ingeleverd" telt ook als bevestiging.
    private val MISHEARD = Regex(
        """\bheb\s+(ik\s+)?(ze|die|het|hem)\s+al\s+ingeleverd\b""",
    )
    private val NEGATED = Regex(
        // Ontkenningen en onzekerheid, in NL en EN.
        """\b(niet|nooit|geen|vergeten)\b(\s+\w+){0,2}?\s+(in)?genomen\b|\b(niet|nooit)\b(\s+\w+){0,2}?\s+geslikt\b|\bweet\s+(ik\s+)?niet\b|\bnog\s+niet\b|\b(not|never|haven\s*t|hasn\s*t|didn\s*t|forgot|forgotten)\b(\s+\w+){0,2}?\s+(taken|take|took|swallowed|had)\b|\bnot\s+yet\b|\bdon\s*t\s+know\b|\bnot\s+sure\b""",
    )

    /**
     * Lowercases and turns punctuation into spaces, so "Haven't" becomes "haven t". That is why
     * NEGATED uses haven\s*t rather than an apostrophe.
     */
    private fun spoken(text: String): String =
        text.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * True als het transcript een duidelijke bevestiging is dat de
     * medicatie is ingenomen, zonder ontkenning.
     */
    fun isTaken(text: String): Boolean {
        val t = spoken(text)
        // Input made only of punctuation or whitespace normalises to empty and never counts as
        // taken.
        if (t.isEmpty()) return false
        // Negation is checked first because "niet ingenomen" also contains "ingenomen" and would
        // otherwise match TAKEN.
        if (NEGATED.containsMatchIn(t)) return false
        return TAKEN.containsMatchIn(t) || MISHEARD.containsMatchIn(t)
    }

    /** True als het transcript een ontkenning of twijfel bevat. */
    fun isNegated(text: String): Boolean = NEGATED.containsMatchIn(spoken(text))
}
