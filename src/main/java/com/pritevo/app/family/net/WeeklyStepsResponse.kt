/*
 * Serializable weekly step-count payload; a missing days field decodes as an empty list.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class WeeklyStepsResponse(
    val days: List<DailyStepsDto> = emptyList(),
)
