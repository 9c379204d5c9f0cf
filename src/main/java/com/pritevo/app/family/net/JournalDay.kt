package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * One day of the household journal: its date (yyyy-MM-dd) and that day's events.
 */
@Serializable
data class JournalDay(
    val date: String,
    val events: List<JournalEvent> = emptyList(),
)
