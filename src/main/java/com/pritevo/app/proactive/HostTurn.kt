package com.pritevo.app.proactive

/**
 * LLM-vrije intentieclassificatie van een host-beurt. Pure functie, geen
 * Android-afhankelijkheden, direct unit-testbaar op de JVM.
 *
 * ### Classificatie-contract
 *
 * Het transcript wordt in "zinnen" gesplitst. Elke zin krijgt één van
 * twee labels:
 * - **vraag**: eindigt op `?`, begint met een vraagwoord of met een
 *   inversie.
 * - **andere zin**: alles dat geen vraag is.
 *
 * Bestaat elke zin uit een herhaalverzoek, dan is de beurt een
 * [HostTurnKind.REPEAT_REQUEST]. Anders volgt de [HostTurnKind] uit het
 * aantal vragen ten opzichte van het aantal zinnen.
 */
object HostTurn {

    /** Woorden die een vraag inleiden als ze vooraan in een zin staan. */
    private val QUESTION_WORDS = setOf(
        "", "", "wanneer", "waar", "waarom", "",
        "welke", "welk", "hoeveel", "hoelang",
    )

    /**
     * Zinsbeginnen die een vraag aangeven, ook zonder vraagteken. Een zin
     * telt als de hele zin gelijk is aan een inversie of ermee begint,
     * gevolgd door een spatie.
     */
    private val INVERSIONS = listOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
    )

    private val CLAUSE_SPLIT = Regex("")

    fun classify(transcript: String): HostTurnKind {
        val lower = transcript.lowercase()
        val clauses = lower.split(CLAUSE_SPLIT)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (clauses.isEmpty()) return HostTurnKind.ANSWER

        // Een beurt waarvan elke zin een herhaalverzoek is, is een
        // signaalbeurt.
        if (clauses.all { isRepeatRequest(it) }) {
            return HostTurnKind.REPEAT_REQUEST
        }

        val questions = clauses.count { isQuestion(it) }
        return when (questions) {
            0 -> HostTurnKind.ANSWER
            clauses.size -> HostTurnKind.QUESTION_ONLY
            else -> HostTurnKind.ANSWER_WITH_QUESTION
        }
    }

    /** Vaste zinnen die als geheel een herhaalverzoek zijn. */
    private val REPEAT_EXACT = setOf(
        "", "", "", "", "", "", "",
    )

    /** Frasen die, ergens in de zin, een herhaalverzoek aangeven. */
    private val REPEAT_PHRASES = listOf(
        "", "", "", "",
        "ik verstond je niet", "ik versta je niet",
        "ik verstond het niet", "ik versta het niet",
        "ik heb je niet verstaan", "niet verstaan",
        "ik hoorde je niet", "niet gehoord",
        "", "kunt u dat herhalen", "",
        "herhaal dat", "herhaal het",
        "", "", "",
    )

    /**
     * Een zin is een herhaalverzoek als hij na het bijknippen exact een
     * vaste staart is of een herhaalfrase bevat.
     */
    private fun isRepeatRequest(clause: String): Boolean {
        val c = clause.trim().trimEnd(*charArrayOf()).trim()
        if (c.isEmpty()) return false
        if (REPEAT_EXACT.contains(c)) return true
        return REPEAT_PHRASES.any { c.contains(it) }
    }

    /**
     * Een zin is een vraag als hij op `?` eindigt, met een vraagwoord
     * begint of met een inversie begint.
     */
    private fun isQuestion(clause: String): Boolean {
        if (clause.endsWith("?")) return true
        val words = clause.split(" ").filter { it.isNotBlank() }
        if (words.firstOrNull() in QUESTION_WORDS) return true
        return INVERSIONS.any { clause == it || clause.startsWith("$it ") }
    }
}
