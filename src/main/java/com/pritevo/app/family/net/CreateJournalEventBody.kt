/*
 * Serializable payload: event type and summary are required; importance, date and timestamp
 * default to null.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateJournalEventBody(
    val eventType: String,
    val summary: String,
    val importance: Double? = null,
    val eventDate: String? = null,
    val eventAt: Long? = null
)
