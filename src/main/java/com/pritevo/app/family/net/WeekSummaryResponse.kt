/*
 * Wraps an optional FamilyWeekSummary, which decodes to null when the summary field is absent.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class WeekSummaryResponse(
    val summary: FamilyWeekSummary? = null,
)
