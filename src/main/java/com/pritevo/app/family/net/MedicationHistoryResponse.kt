/*
 * Wraps per-day medication history entries; a missing days field decodes as an empty list.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class MedicationHistoryResponse(
    val days: List<MedicationHistoryDayDto> = emptyList(),
)
