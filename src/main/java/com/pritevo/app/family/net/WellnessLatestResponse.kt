/*
 * Holds one optional wellness report and today's morning-check day; missing fields decode as null.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class WellnessLatestResponse(
    val wellness: WellnessReport? = null,
    val morningCheckToday: MorningCheckDayDto? = null,
)
