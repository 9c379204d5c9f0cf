/*
 * Serializable summary of one day: scheduled and taken counts, dose entries, and an optional
 * missed count.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class MedicationHistoryDayDto(
    val date: String,
    val scheduled: Int,
    val taken: Int,
    val doses: List<MedicationHistoryDoseDto> = emptyList(),
    val missed: Int? = null
)
