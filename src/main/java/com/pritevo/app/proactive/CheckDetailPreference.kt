package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * In-voice control over check detail. A caregiver can ask, during a spoken check, to
 * stop hearing a kind of detail ("vraag niet meer wat ze erbij noemen"). The preference
 * is decided by keyword matching here and persisted locally.
 */
object CheckDetailPreference {

    private const val PREFS = "check_detail_preference"
    private const val KEY_SUPPRESSED = "suppressed_fields"

    /** Fields the meal-detail request can suppress — habit detail, never event descriptors. */
    val HABIT_FIELDS = setOf(
        "typical", "favorite_foods", "preferred_drinks",
        "coffee_habit", "tea_habit", "evening_routine", "final_drink",
    )

    /** "elke keer iets nieuws benoemen" style repetition of a named-item demand. */
    private val REPETITION_HINTS = listOf(
        "elke keer", "iedere keer", "steeds", "telkens", "altijd maar", "niet meer",
    )

    /** Demanding that the check name / list specific items back. */
    private val SAYING_HINTS = listOf(
        "zeggen", "noemen", "erbij", "vertellen", "opnoemen", "benoemen",
    )

    /**
     * True when the transcript asks to stop hearing named detail (a recurring item-naming
     * prompt). A plain one-off question like "Vergeet je mijn koffie niet?" carries no
     * repetition word, so it does not suppress. Requires a repetition cue AND an
     * item-naming cue so neither a one-off nor a benign sentence triggers.
     */
    fun asksToDropDetail(transcript: String): Boolean {
        // Hints are lowercase, so lowering the transcript makes matching case-insensitive.
        // Matching is by substring, so a hint inside a longer word also counts.
        val t = transcript.lowercase()
        val mentionsRepetition = REPETITION_HINTS.any { t.contains(it) }
        val mentionsSaying = SAYING_HINTS.any { t.contains(it) }
        // Both cues are needed: "niet meer" alone or "noemen" alone returns false.
        return mentionsRepetition && mentionsSaying
    }

    /** Persists suppression of the habit detail fields. */
    fun suppressHabits(context: Context) =
        prefs(context).edit().putStringSet(KEY_SUPPRESSED, HABIT_FIELDS).apply()

    fun clear(context: Context) = prefs(context).edit().remove(KEY_SUPPRESSED).apply()

    /**
     * Falls back to an empty set when the key is absent, including after clear.
     */
    fun suppressedFields(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_SUPPRESSED, emptySet()) ?: emptySet()

    /**
     * Removes suppressed fields from a JSON object string. Returns null when only
     * structural keys remain; returns the original string unchanged when there is nothing
     * to suppress or it is not a JSON object.
     */
    fun filter(contextJson: String?, suppressed: Set<String>): String? {
        // Null input or nothing to suppress returns the input as-is, without parsing.
        if (contextJson == null || suppressed.isEmpty()) return contextJson
        // Malformed JSON and non-object JSON such as an array both return the original string.
        val obj = runCatching { Json.parseToJsonElement(contextJson) as? JsonObject }.getOrNull()
            ?: return contextJson
        // Example: {"meal":"lunch","typical":"x"} with HABIT_FIELDS suppressed keeps only "meal",
        // which is structural, so the result is null.
        val kept = JsonObject(obj.filterKeys { it !in suppressed })
        val remainsAnyDetail = kept.keys.any { it !in STRUCTURAL_FIELDS }
        return if (remainsAnyDetail) kept.toString() else null
    }

    private val STRUCTURAL_FIELDS = setOf("meal", "moment", "ask_can_prepare", "slot", "part_of_day")

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
