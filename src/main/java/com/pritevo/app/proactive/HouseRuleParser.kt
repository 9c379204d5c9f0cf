package com.pritevo.app.proactive

/**
 * Herkent de functionele betekenis van opgeslagen huisregels. Pure functie
 * (geen Android-kennis, direct JVM-testbaar).
 *
 * Vandaag één soort: een **stopwoord-regel**. Een niet-herkende regel
 * levert geen woord op.
 */
object HouseRuleParser {

    private val CLOSER_RULE = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    private val FILLERS = setOf(
        "", "", "", "", "", "",
        "", "",
    )

    /** Het stopwoord (kleine letters), of null. */
    fun closerWord(rule: String): String? {
        val m = CLOSER_RULE.find(rule) ?: return null
        val raw = m.groupValues[1].lowercase()
            .split(Regex(""))
            .filter { it.isNotBlank() && it !in FILLERS }
            .joinToString(" ")
            .trim(*charArrayOf())
        // Een stopwoord is één woord of een paar; te lange of lege
        // resultaten en een paar uitgesloten woorden leveren niets op.
        if (raw.isBlank() || raw.length > 30) return null
        if (raw in setOf("", "", "", "", "", "", "")) return null
        return raw
    }
}
