package com.pritevo.app.proactive

/**
 * Uitkomst van een proactieve vraag. [code] is de opgeslagen waarde; [finalRank] ordent de
 * uitkomsten, `null` voor uitkomsten zonder rang.
 */
enum class QuestionOutcome(val code: String, val finalRank: Int? = null) {
    /**
     * GESTELD and ONDERDRUKT have no rank. BEANTWOORD ranks highest and GEEN_ANTWOORD lowest.
     */
    GESTELD("gesteld"),
    BEANTWOORD("beantwoord", 3),
    WEGGEDRUKT("weggedrukt", 2),
    GEEN_ANTWOORD("geen_antwoord", 0),
    NIET_VERSTAAN("niet_verstaan", 1),
    ONDERDRUKT("onderdrukt"),
}
