package com.pritevo.app.proactive

/**
 * Bepaalt welk onderwerp een kandidaat raakt, en of dat onderwerp onlangs al
 * beantwoord is. Puur: de tijd ([now]) komt van de aanroeper.
 */
object CheckTopic {

    /** Onderwerpen die een kandidaat kan raken. */
    enum class Topic { SLEEP_REST, FEELING, MEAL, HYDRATION }

    /**
     * Wat er recentelijk is beantwoord, voldoende om te besluiten of een volgende
     * kandidaat hetzelfde onderwerp raakt.
     */
    data class Answered(
        val triggerId: String,
        val sourceType: TriggerSourceType,
        val topic: Topic,
        val answeredAt: Long,
        val resolvedAction: String?,
        val resolvedParameters: String?,
    )

    /** Venster voor alles behalve patroon-bij-patroon. */
    const val SAME_TOPIC_WINDOW_MS: Long = 30L * 60L * 1000L

    /**
     * Venster voor [TriggerSourceType.JOURNAL_PATTERN] na een beantwoorde
     * [TriggerSourceType.JOURNAL_PATTERN].
     */
    const val JOURNAL_PATTERN_WINDOW_MS: Long = 2L * 60L * 60L * 1000L

    // Trefwoorden waarmee journal-triggers op hun tekst een onderwerp krijgen.
    private val SLEEP_WORDS = Regex("""uitgerust|geslapen|slaap|nacht|rust""", RegexOption.IGNORE_CASE)
    /**
     * Only whole question phrases count, so a bare mention of feeling does not match.
     */
    private val FEELING_WORDS = Regex("""hoe\s+voel\s+je\s+je|hoe\s+gaat\s+het|hoe\s+is\s+het\s+met\s+je""", RegexOption.IGNORE_CASE)
    /**
     * "vocht" not followed by "ig" excludes "vochtig"; coffee alone does not match, only with a
     * cup word or paired with tea.
     */
    private val HYDRATION_WORDS = Regex("""gedronken|drink|vocht(?!ig)|\bthee\b|\bwater\b|\bcola\b|(kopje|kop|glaasje|glas|beker)\s+(\w+\s+)?koffie|koffie\s+(of|en)\s+thee""", RegexOption.IGNORE_CASE)
    private val MEAL_WORDS = Regex("""gegeten|\beten\b|ontbijt|ontbeten|lunch|avondeten|boterham""", RegexOption.IGNORE_CASE)

    /**
     * Bepaal het onderwerp van een kandidaat: eerst op het brontype, voor
     * journal-triggers daarna op de tekst.
     */
    fun topicOf(sourceType: TriggerSourceType, text: String): Topic? = when (sourceType) {
        TriggerSourceType.MORNING_WELLNESS_CHECKIN, TriggerSourceType.SLEEP_CHECK -> Topic.SLEEP_REST
        TriggerSourceType.MEAL_PREP, TriggerSourceType.MEAL_CHECK -> Topic.MEAL
        TriggerSourceType.HYDRATION_PATTERN_CHECK, TriggerSourceType.HYDRATION_CHECK -> Topic.HYDRATION
        TriggerSourceType.WELLBEING_CHECKIN -> Topic.FEELING
        TriggerSourceType.JOURNAL_PATTERN, TriggerSourceType.JOURNAL_FOLLOWUP -> when {
            // The first match wins, so text that names both sleep and a meal gets SLEEP_REST.
            // Changing this order changes the topic of such text.
            SLEEP_WORDS.containsMatchIn(text) -> Topic.SLEEP_REST
            FEELING_WORDS.containsMatchIn(text) -> Topic.FEELING
            HYDRATION_WORDS.containsMatchIn(text) -> Topic.HYDRATION
            MEAL_WORDS.containsMatchIn(text) -> Topic.MEAL
            else -> null
        }
        else -> null
    }

    /**
     * Venster voor het paar [candidateType] op een eerder beantwoorde
     * [answeredType]. Patroon-bij-patroon krijgt [JOURNAL_PATTERN_WINDOW_MS];
     * al het andere [SAME_TOPIC_WINDOW_MS].
     */
    fun windowFor(candidateType: TriggerSourceType, answeredType: TriggerSourceType): Long =
        if (candidateType == TriggerSourceType.JOURNAL_PATTERN &&
            answeredType == TriggerSourceType.JOURNAL_PATTERN
        ) JOURNAL_PATTERN_WINDOW_MS else SAME_TOPIC_WINDOW_MS

    /**
     * Vind het recent beantwoorde onderwerp dat een kandidaat herhaalt.
     *
     * Een antwoord van een andere trigger met hetzelfde onderwerp telt als (a)
     * het binnen het paar-specifieke venster ([windowFor]) op of vóór [now] ligt,
     * of (b) het gegeven is tussen [askedSince] en [now]. Het recentste antwoord
     * wint. Kandidaten zonder onderwerp geven `null`.
     */
    fun findAnswered(
        candidateId: String,
        candidateType: TriggerSourceType,
        candidateText: String,
        answered: List<Answered>,
        now: Long,
        askedSince: Long? = null,
    ): Answered? {
        // A candidate without a topic never repeats anything.
        val topic = topicOf(candidateType, candidateText) ?: return null

        // The candidate's own trigger is skipped so its own answer never suppresses it.
        return answered
            .filter { it.triggerId != candidateId && it.topic == topic }
            .filter { item ->
                val bekendOpVenster = now - item.answeredAt in 0..windowFor(candidateType, item.sourceType)
                // Both bounds are inclusive. If askedSince is after now the range is empty and
                // only the window applies.
                bekendOpVenster || (askedSince != null &&
                    item.answeredAt in askedSince..now)
            }
            .maxByOrNull { it.answeredAt }
    }
}
