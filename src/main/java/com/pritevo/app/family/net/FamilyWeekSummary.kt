package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Week summary.
 */
@Serializable
data class FamilyWeekSummary(
    val weekStart: String = "",
    val situation: String = "",
    val areas: List<WeekArea> = emptyList(),
    val wellbeingBand: String? = null,
    val familyNotes: List<WeekFamilyNote> = emptyList(),
    val generatedAt: String? = null
)
