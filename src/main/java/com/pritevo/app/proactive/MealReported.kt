package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import java.time.LocalDate
import java.time.LocalTime

/**
 * Houdt per dag bij welke maaltijden in een antwoord al als gegeten zijn gemeld,
 * zodat maaltijd-triggers voor die maaltijden overgeslagen kunnen worden.
 */
object MealReported {

    /** Maaltijdnamen zoals ze als bron-referentie van maaltijd-triggers gebruikt worden. */
    val MEALS = listOf("breakfast", "lunch", "dinner")

    private const val PREFS = "narea_meal_reported"

    // "ik heb niet gegeten", "nog geen ontbijt", "maar niet geluncht"… — dan geen melding.
    private val NEGATION = Regex("\\b(nog\\s+niet|niet|geen|niks|niets|nooit|vergeten)\\b", RegexOption.IGNORE_CASE)

    // Meldingen die de maaltijd bij naam noemen.
    private val EXPLICIT = mapOf(
        "breakfast" to Regex("\\b(ontbeten|ontbijt\\s+(gehad|op)|mijn\\s+ontbijt\\s+(al\\s+)?(gehad|op))\\b", RegexOption.IGNORE_CASE),
        "lunch" to Regex("\\b(geluncht|lunch\\s+(al\\s+)?(gehad|op)|(al|net)\\s+(de\\s+)?lunch\\s+gehad)\\b", RegexOption.IGNORE_CASE),
        "dinner" to Regex("\\b(avondeten\\s+(al\\s+)?(gehad|op)|gedineerd|warm\\s+gegeten)\\b", RegexOption.IGNORE_CASE),
    )

    // "gegeten", "opgegeten", "boterham op"… — zonder maaltijdnaam; welke maaltijd het is
    // volgt uit de gestelde vraag of anders uit het uur.
    private val GENERIC =
        Regex("\\b(gegeten|opgegeten|(broodje|boterham|brood|bord)[^.!?]{0,30}\\b(op|gehad)|al\\s+wat\\s+gehad)\\b", RegexOption.IGNORE_CASE)

    /** Welke maaltijd bedoelen we in een zin zónder naam — aan de klok. */
    fun mealAt(hour: Int): String = when {
        // Hours 0–10 count as breakfast, 11–15 as lunch, and 16–23 as dinner. For example, 10:59
        // is breakfast and 16:00 is dinner.
        hour < 11 -> "breakfast"
        hour < 16 -> "lunch"
        else -> "dinner"
    }

    /**
     * Welke maaltijden deze zin meldt. Een negatie ("niet gegeten") meldt er nooit
     * eentje — ook niet als een naam óók nog in de zin voorkomt.
     *
     * Maaltijden die bij naam genoemd worden gaan voor. Een melding zonder naam geldt
     * voor [askedMeal] als dat een bekende maaltijd is, en anders voor de maaltijd
     * van [hour].
     */
    fun mealsIn(text: String, hour: Int, askedMeal: String? = null): Set<String> {
        // A negation anywhere cancels the whole text. "ontbijt gehad maar nog niet geluncht"
        // therefore reports nothing, breakfast included.
        if (text.isBlank() || NEGATION.containsMatchIn(text)) return emptySet()
        val explicit = EXPLICIT.filterValues { it.containsMatchIn(text) }.keys
        // Named meals win outright. Generic wording is then ignored, so it cannot add the asked or
        // clock meal.
        if (explicit.isNotEmpty()) return explicit
        // An asked meal outside MEALS is ignored and the clock decides instead.
        val asked = askedMeal?.takeIf { it in MEALS } ?: mealAt(hour)
        return if (GENERIC.containsMatchIn(text)) setOf(asked) else emptySet()
    }

    /** Leg vast dat [meals] deze dag al gegeten zijn. Oudere dag wordt opgeruimd. */
    fun record(context: Context, meals: Set<String>, today: LocalDate = LocalDate.now()) {
        if (meals.isEmpty()) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only one day is stored. On a new date the old set is discarded rather than merged.
        val sameDay = p.getString("date", null) == today.toString()
        val kept = if (sameDay) (p.getStringSet("meals", emptySet()) ?: emptySet()) else emptySet()
        // Writes a fresh set, because the set returned by getStringSet must not be modified.
        p.edit().putString("date", today.toString()).putStringSet("meals", kept + meals).apply()
        Log.i("MealReported", "gemeld als gegeten: $meals")
    }

    /** Of [meal] vandaag al als gegeten is gemeld. */
    fun eatenToday(context: Context, meal: String?, today: LocalDate = LocalDate.now()): Boolean {
        if (meal == null) return false
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A set stored under another date counts as not eaten.
        return p.getString("date", null) == today.toString() &&
            (p.getStringSet("meals", emptySet()) ?: emptySet()).contains(meal)
    }

    /**
     * Of een maaltijd-trigger overgeslagen wordt: alleen voor maaltijd-triggers met een
     * bekende maaltijd als bron-referentie, en alleen als [eaten] die maaltijd als
     * gegeten ziet.
     */
    fun skips(sourceType: TriggerSourceType, sourceReferenceId: String?, eaten: (String) -> Boolean): Boolean {
        if (sourceType != TriggerSourceType.MEAL_CHECK &&
            sourceType != TriggerSourceType.MEAL_PREP
        ) return false
        val meal = sourceReferenceId ?: return false
        if (meal !in MEALS) return false
        return eaten(meal)
    }

    /**
     * Leest in [text] welke maaltijden als gegeten gemeld worden en legt die vast.
     *
     * [askedType]/[askedRef] zijn de trigger die net is gesproken: bij een
     * maaltijd-trigger geldt een melding zonder naam voor die maaltijd.
     * Fouten worden genegeerd.
     */
    fun noteAnswer(
        context: Context,
        text: String,
        askedType: TriggerSourceType? = null,
        askedRef: String? = null,
    ) {
        // The asked ref only counts for meal triggers. For any other trigger, generic reports fall
        // back to the clock.
        val askedMeal = askedRef.takeIf {
            askedType == TriggerSourceType.MEAL_CHECK ||
                askedType == TriggerSourceType.MEAL_PREP
        }
        // Failures while reading or writing preferences are swallowed, so handling of the answer
        // carries on.
        runCatching { record(context, mealsIn(text, LocalTime.now().hour, askedMeal)) }
    }
}
