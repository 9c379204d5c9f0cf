/*
 * Holds lists of wellness reports and morning-check days; any list missing from the payload
 * decodes as empty.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class WellnessHistoryResponse(
    val wellness: List<WellnessReport> = emptyList(),
    val morningChecks: List<MorningCheckDayDto> = emptyList(),
)
