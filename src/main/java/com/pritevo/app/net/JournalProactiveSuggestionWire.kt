/*
 * Holds one proactive journal suggestion as a kotlinx-serializable wire record.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails without kind; any other absent key falls back to null or an empty list.
 */
@Serializable
data class JournalProactiveSuggestionWire(
    val kind: String,
    val spokenMessage: String? = null,
    val visualMessage: String? = null,
    val timeOfDay: String? = null,
    val daysOfWeek: String? = null,
    val windowDays: Int? = null,
    val spokenVariations: List<String> = emptyList(),
    val topic: String? = null,
    val eventDate: String? = null,
    val followUpKind: String? = null,
)
