/*
 * Serializable body carrying one event's summary, time value, type string and item key.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class QuestionOutcomeEventBody(
    val summary: String,
    val eventAt: Long,
    val eventType: String,
    val itemKey: String,
)
