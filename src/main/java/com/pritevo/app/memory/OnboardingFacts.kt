package com.pritevo.app.memory

import java.util.Locale

object OnboardingFacts {
    /** Predicates van feiten die tijdens de onboarding ingevuld worden. */
    val PREDICATES: Set<String> = setOf(
        "conversation_topic", "interest_notes",
        "hobby", "hobby_notes", "interest", "belangstelling", "weekly_activity", "activity_notes", "likes_food",
        "preferred_drinks",
    )

    /** Keuzes als "anders" die geen echte waarde zijn. */
    private val PLACEHOLDERS = setOf("anders", "other", "overig", "overige", "others")

    /**
     * Trims and lowercases with Locale.ROOT, so " Anders " and "OTHER" also match, whatever the
     * device language.
     */
    fun isPlaceholder(value: String): Boolean = value.trim().lowercase(Locale.ROOT) in PLACEHOLDERS

    fun key(value: String): String = value.trim().lowercase(Locale.ROOT)
}
