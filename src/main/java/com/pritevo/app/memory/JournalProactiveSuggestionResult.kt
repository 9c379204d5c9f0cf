/*
 * Plain immutable value holding one suggestion result; data-class equality and copy come from the
 * language.
 */
package com.pritevo.app.memory

/**
 * Only kind is non-null; spokenVariations defaults to an empty list, and topic, eventDate and
 * followUpKind default to null.
 */
data class JournalProactiveSuggestionResult(
    val kind: String,
    val spokenMessage: String?,
    val visualMessage: String?,
    val timeOfDay: String?,
    val daysOfWeek: String?,
    val windowDays: Int?,
    /** Extra gesproken varianten naast [spokenMessage]. */
    val spokenVariations: List<String> = emptyList(),
    val topic: String? = null,
    val eventDate: String? = null,
    val followUpKind: String? = null,
)
