/*
 * Serializable weekly journal payload whose absent fields decode to empty defaults.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyJournalsResponse(
    val days: List<DailyJournal> = emptyList(),
    val startDate: String = "",
)
