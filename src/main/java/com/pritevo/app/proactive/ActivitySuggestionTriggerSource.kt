/*
 * Turns a user's hobbies and weekly activities into text for proactive activity suggestions.
 * `buildContext` parses the hobby and activity JSON and writes a flat JSON string whose list
 * fields are comma-joined. `templateWithContext` reads a `hobbies` field back from such a string,
 * splits it and fills a Dutch or English template. `candidateFor` wraps a chosen hobby in a
 * pending, low-priority `TriggerCandidate`.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.profile.readString
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Trigger-bron voor proactieve activiteitsuggesties: bouwt op hobby's afgestemde
 * zinnen, context voor de dag en [TriggerCandidate]s.
 */
object ActivitySuggestionTriggerSource {

    /**
     * The Dutch and English lists pair up by position, so a template added to one should have a
     * matching entry at the same index in the other.
     */
    private val PERSONALIZED_TEMPLATES = listOf(
        "Zin om een beetje te {hobby}?",
        "Ben je vandaag al aan {hobby} toegekomen?",
        "Wat dacht je van een uurtje {hobby}?",
    )

    private val PERSONALIZED_TEMPLATES_EN = listOf(
        "Feel like doing a bit of {hobby}?",
        "Have you got round to {hobby} today?",
        "How about an hour of {hobby}?",
    )

    /**
     * Matching is a substring test on lowercased text, so only these Dutch day names are
     * recognised.
     */
    private val DAY_WORDS = mapOf(
        DayOfWeek.MONDAY to listOf("maandag"),
        DayOfWeek.TUESDAY to listOf("dinsdag"),
        DayOfWeek.WEDNESDAY to listOf("woensdag"),
        DayOfWeek.THURSDAY to listOf("donderdag"),
        DayOfWeek.FRIDAY to listOf("vrijdag"),
        DayOfWeek.SATURDAY to listOf("zaterdag"),
        DayOfWeek.SUNDAY to listOf("zondag"),
    )
    /**
     * Holds every day word, so that any mention of a day can be detected.
     */
    private val ALL_DAY_WORDS = DAY_WORDS.values.flatten()

    /**
     * Kiest een hobby uit het `hobbies`-veld van [contextJson] en vult die in een
     * gepersonaliseerd sjabloon in, of `null` als er geen bruikbare hobby's zijn.
     */
    fun templateWithContext(contextJson: String?, phraseSeed: Int, lang: String = HostLanguage.current): String? {
        contextJson ?: return null
        val hobbiesRaw = readString(contextJson, "hobbies") ?: return null
        // For example, "Tennis, , lezen" becomes ["Tennis", "lezen"], and a field with only commas
        // or spaces returns null.
        val hobbies = hobbiesRaw.split(",").map { it.trim() }.filter { it.isNotBlank() }
        if (hobbies.isEmpty()) return null

        var hobby = pickHobby(hobbies, phraseSeed)
        // Only the first character is lowercased so the hobby reads naturally mid-sentence:
        // "Tennis" becomes "tennis".
        if (hobby.isNotEmpty()) hobby = hobby[0].lowercase() + hobby.substring(1)

        // The same `phraseSeed` picks both the hobby and the template, so the two choices vary
        // together.
        val template = pickPhrase(HostLanguage.pick(PERSONALIZED_TEMPLATES, PERSONALIZED_TEMPLATES_EN, lang), phraseSeed)
        return template.replace("{hobby}", hobby)
    }

    /**
     * Verwijdert dag-specifieke vermeldingen die niet naar [today] verwijzen;
     * vermeldingen zonder dagnaam blijven staan.
     */
    fun activitiesForToday(activities: List<String>, today: DayOfWeek): List<String> {
        val todayWords = DAY_WORDS[today].orEmpty()
        return activities.filter { activity ->
            val lower = activity.lowercase()
            // "zwemmen op dinsdag" survives only on Tuesday, while "wandelen" has no day word and
            // survives every day.
            ALL_DAY_WORDS.none { it in lower } || todayWords.any { it in lower }
        }
    }

    /**
     * Stelt een JSON-context samen uit de hobby- en activiteitgegevens, of `null`
     * als er geen hobby's, activiteiten voor vandaag of notities zijn.
     */
    fun buildContext(hobbiesJson: String?, activitiesJson: String?, today: DayOfWeek = LocalDate.now().dayOfWeek): String? {
        val hobbies = hobbiesJson
            ?.let { runCatching { Json.parseToJsonElement(it).jsonObject["list"]?.jsonArray?.map { e -> e.jsonPrimitive.content } }.getOrNull() }
            ?.filter { it.isNotBlank() }
        val weekly = activitiesJson
            ?.let { runCatching { Json.parseToJsonElement(it).jsonObject["weekly"]?.jsonArray?.map { e -> e.jsonPrimitive.content } }.getOrNull() }
            ?.filter { it.isNotBlank() }
        // Notes are read from the hobby JSON, not the activity JSON.
        val notes = hobbiesJson?.let { readString(it, "notes") }
        val todayActivities = weekly?.let { activitiesForToday(it, today) }

        // Null only when all three sources are absent or empty; any non-null notes string still
        // produces a context.
        if (hobbies.isNullOrEmpty() && todayActivities.isNullOrEmpty() && notes == null) return null

        return buildJsonObject {
            if (!hobbies.isNullOrEmpty()) put("hobbies", hobbies.joinToString(", "))
            if (notes != null) put("hobby_notes", notes)
            if (!todayActivities.isNullOrEmpty()) put("weekly_activities", todayActivities.joinToString(", "))
            // `today` is always written, and always as the Dutch day name (for example "dinsdag"),
            // whatever the host language.
            put("today", today.getDisplayName(TextStyle.FULL, Locale("nl")))
        }.toString()
    }

    /**
     * Inserts `hobby` exactly as given, without the lowercasing done in `templateWithContext`. The
     * id depends only on `scheduledAt`, so two suggestions planned for the same millisecond share
     * an id. The spoken and visual texts are identical.
     */
    fun candidateFor(hobby: String, scheduledAt: Long, lang: String = HostLanguage.current): TriggerCandidate {
        // De id is afgeleid van het geplande tijdstip.
        val spoken = HostLanguage.pick("Zin om even te $hobby?", "Fancy some $hobby for a bit?", lang)
        return TriggerCandidate(
            id = "activity_suggestion_$scheduledAt",
            category = ConsentScope.ACTIVITY_SUGGESTIONS,
            sourceType = TriggerSourceType.ACTIVITY_SUGGESTION,
            sourceReferenceId = hobby,
            title = HostLanguage.pick("Activiteit", "Activity", lang),
            spokenMessage = spoken,
            visualMessage = spoken,
            scheduledAt = scheduledAt,
            priority = Priority.P4,
            requiresExactTiming = false,
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
        )
    }
}
