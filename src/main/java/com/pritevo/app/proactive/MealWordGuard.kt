package com.pritevo.app.proactive

/**
 * Herkent maaltijdwoorden in tekst, om te zien of een antwoord een andere maaltijd
 * noemt dan de vraag.
 */
object MealWordGuard {

    enum class Meal { BREAKFAST, LUNCH, DINNER }

    // Woorden per maaltijd; een woord telt als het ergens in de tekst voorkomt.
    private val WORDS = listOf(
        Meal.BREAKFAST to listOf("ontbijt", "ontbijten", "ontbeten", "ontbijtje"),
        Meal.LUNCH to listOf("lunch", "lunchen", "geluncht", "lunchje", "middageten"),
        Meal.DINNER to listOf("avondeten", "avondmaal", "diner", "dineren", "warme maaltijd"),
    )

    fun mealsIn(text: String?): Set<Meal> {
        val t = text?.lowercase().orEmpty()
        if (t.isBlank()) return emptySet()
        // Plain substring matching, so "diner" also hits "dineren" and "lunch" hits "lunchje".
        return WORDS.filter { (_, words) -> words.any { t.contains(it) } }.map { it.first }.toSet()
    }

    /** True als [reply] een DUIDELIJK andere maaltijd noemt dan [question]. */
    fun conflicts(question: String?, reply: String?): Boolean {
        val asked = mealsIn(question)
        // A question naming no meal, or several meals, never conflicts.
        if (asked.size != 1) return false
        val said = mealsIn(reply)
        // A reply that names the asked meal alongside another one does not count as a conflict.
        return said.isNotEmpty() && !said.contains(asked.first())
    }
}
