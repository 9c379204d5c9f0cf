/*
 * Builds hydration TriggerCandidate rows, all PENDING, priority P3 and without exact timing.
 * candidateFor draws on VARIATIONS and keys each candidate by its time. retrospectiveCandidateFor
 * draws on RETROSPECTIVE and takes a caller-given slot id, so the scheduler can find the row
 * again. buildContext produces the JSON that the scheduler attaches as contextJson, and
 * templateWithContext later reads that JSON to decide whether a retrospective phrase applies.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.profile.readString
import java.time.LocalDate
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Bron van hydratie-kandidaten. Consent loopt via [ConsentScope.WELLBEING_QUESTIONS].
 */
object HydrationPatternTriggerSource {

    /**
     * Forward-looking questions for candidateFor. This list and its English counterpart each hold
     * 14 entries and are passed together to HostLanguage.pick with the language.
     */
    internal val VARIATIONS = listOf(
        "Heb je vandaag al genoeg gedronken?",
        "Heb je een glaasje water gehad de laatste tijd?",
        "Denk je nog aan drinken vandaag?",
        "Lust je een lekker kopje thee of een glas water?",
        "Heb je al wat gedronken vandaag?",
        "Zin in een glaasje water?",
        "Heb je genoeg gedronken tot nu toe?",
        "Denk je er nog aan om te drinken?",
        "Heb je al een lekker warm drankje gehad?",
        "Is je glas nog gevuld?",
        "Heb je onderweg al iets gedronken?",
        "Vergeet je vandaag niet te drinken?",
        "Heb je al voldoende vocht binnen vandaag?",
        "Wil je misschien een glas water pakken?"
    )

    /** Engelse spiegel van [VARIATIONS] — zelfde vraag, zelfde toon. */
    internal val VARIATIONS_EN = listOf(
        "Have you had enough to drink today?",
        "Have you had a glass of water recently?",
        "Are you still remembering to drink today?",
        "Would you like a nice cup of tea or a glass of water?",
        "Have you had something to drink yet today?",
        "Fancy a glass of water?",
        "Have you had enough to drink so far?",
        "Are you still remembering to drink?",
        "Have you had a nice warm drink yet?",
        "Is your glass still full?",
        "Have you had something to drink on the way?",
        "You will not forget to drink today, will you?",
        "Have you had enough fluids today?",
        "Would you like to pour yourself a glass of water?"
    )

    /**
     * Backward-looking questions, shared by templateWithContext and retrospectiveCandidateFor;
     * each list holds 14 entries.
     */
    internal val RETROSPECTIVE = listOf(
        "Heeft je kopje thee gesmaakt?",
        "Heb je lekker gedronken net?",
        "Hoe smaakte je drankje?",
        "Had je nog wat lekkers gedronken?",
        "Heeft het drankje gesmaakt?",
        "Heb je al wat gedronken de afgelopen tijd?",
        "Was het lekker, je drankje?",
        "Heb je nog een glaasje gehad?",
        "Smaakte het drinken een beetje?",
        "Had je een lekker warm drankje?",
        "Heb je nog genoeg gedronken?",
        "Was je glas al leeg?",
        "Heeft het drinken goed gesmaakt?",
        "Had je al wat lekkers te drinken?"
    )

    /** Engelse spiegel van [RETROSPECTIVE] — zelfde vraag, zelfde toon. */
    internal val RETROSPECTIVE_EN = listOf(
        "Did you enjoy your cup of tea?",
        "Did you have a nice drink just now?",
        "How was your drink?",
        "Did you have something nice to drink?",
        "Did you enjoy the drink?",
        "Have you had something to drink lately?",
        "Was it nice, your drink?",
        "Have you had another glass?",
        "Did you enjoy your drink?",
        "Did you have a nice warm drink?",
        "Have you had enough to drink?",
        "Was your glass empty yet?",
        "Did the drink go down well?",
        "Did you have something nice to drink yet?"
    )

    /**
     * Returns a retrospective phrase when the captured hydration context contains
     * preferred drinks; null otherwise.
     */
    fun templateWithContext(
        contextJson: String?,
        phraseSeed: Int,
        lang: String = HostLanguage.current
    ): String? {
        // A null context, which buildContext returns when no habit field exists, gives null
        // instead of a phrase.
        contextJson ?: return null
        // A context holding only coffee_habit or tea_habit also returns null. preferred_drinks is
        // read only to test that it is present, and its value never enters the phrase.
        readString(contextJson, "preferred_drinks") ?: return null
        // The phrase comes from the retrospective list for lang, picked by the seed alone.
        val variations = HostLanguage.pick(RETROSPECTIVE, RETROSPECTIVE_EN, lang)
        return pickPhrase(variations, phraseSeed)
    }

    /**
     * Extracts the hydration habit fields from [hydrationJson].
     * Returns null when none of them is present.
     */
    fun buildContext(hydrationJson: String?): String? {
        hydrationJson ?: return null
        val drinks = readString(hydrationJson, "preferred_drinks")
        val coffee = readString(hydrationJson, "coffee_habit")
        val tea = readString(hydrationJson, "tea_habit")
        // Only these three fields are copied and absent ones are left out, so a section holding
        // just tea_habit yields an object with only tea_habit. With none present, the scheduler
        // stores a null contextJson.
        if (drinks == null && coffee == null && tea == null) return null
        return buildJsonObject {
            if (drinks != null) put("preferred_drinks", drinks)
            if (coffee != null) put("coffee_habit", coffee)
            if (tea != null) put("tea_habit", tea)
        }.toString()
    }

    /**
     * The id is derived from scheduledAt alone, so two calls for the same millisecond give the
     * same id. sourceReferenceId is identical for every candidate made here.
     */
    fun candidateFor(
        scheduledAt: Long,
        phraseSeed: Int,
        lang: String = HostLanguage.current
    ): TriggerCandidate {
        val spokenText = pickPhrase(HostLanguage.pick(VARIATIONS, VARIATIONS_EN, lang), phraseSeed)
        return TriggerCandidate(
            id = "hydration_pattern_$scheduledAt",
            category = ConsentScope.WELLBEING_QUESTIONS,
            sourceType = TriggerSourceType.HYDRATION_PATTERN_CHECK,
            sourceReferenceId = "hydration_pattern",
            title = HostLanguage.pick("Drinken-check", "Drink check", lang),
            spokenMessage = spokenText,
            visualMessage = spokenText,
            scheduledAt = scheduledAt,
            priority = Priority.P3,
            requiresExactTiming = false,
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis()
        )
    }

    /** Stabiele id voor de retrospectieve check van [slotIndex] op [day]. */
    fun slotId(day: LocalDate, slotIndex: Int): String = "hydration_retro_${day}_$slotIndex"

    /**
     * Bouwt de [TriggerCandidate] voor [RETROSPECTIVE] met [slotId] als id; de check-id
     * volgt `hydration_pattern_<slotIndex>`.
     */
    fun retrospectiveCandidateFor(
        scheduledAt: Long,
        phraseSeed: Int,
        slotId: String,
        slotIndex: Int,
        lang: String = HostLanguage.current
    ): TriggerCandidate {
        // Unlike candidateFor, the id is the caller's slot id, so a later lookup by that slot
        // finds this row; slot 1 gets sourceReferenceId hydration_pattern_1.
        val spokenText = pickPhrase(HostLanguage.pick(RETROSPECTIVE, RETROSPECTIVE_EN, lang), phraseSeed)
        // createdAt records the moment of building, while scheduledAt carries the planned fire
        // time in epoch millis.
        return TriggerCandidate(
            id = slotId,
            category = ConsentScope.WELLBEING_QUESTIONS,
            sourceType = TriggerSourceType.HYDRATION_PATTERN_CHECK,
            sourceReferenceId = "hydration_pattern_$slotIndex",
            title = HostLanguage.pick("Drinken-check", "Drink check", lang),
            spokenMessage = spokenText,
            visualMessage = spokenText,
            scheduledAt = scheduledAt,
            priority = Priority.P3,
            requiresExactTiming = false,
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis()
        )
    }
}
