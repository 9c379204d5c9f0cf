/*
 * Serializable record of one journal event: its type, summary, numeric importance and date text.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class AnalyzeJournalRequest(
    val eventType: String,
    val summary: String,
    val importance: Double,
    val eventDate: String,
)
