/*
 * Serializable payload holding two required strings, an event type and its summary.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class DayStructureJournalEventBody(
    val eventType: String,
    val summary: String,
)
