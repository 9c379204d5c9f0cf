package com.pritevo.app.companion

import java.time.LocalTime

/**
 * Every field has a default, so PersonalityProfile() is a valid empty profile: id 1, "neutral"
 * style, null baseline fields and zero baselineDaysRecorded. Baseline times keep hour and minute
 * as separate fields.
 */
data class PersonalityProfile(
    val id: Int = 1,
    val wakeTime: LocalTime? = null,
    val favoritePhrase: String? = null,
    val topics: List<String> = emptyList(),
    val communicationStyle: String = "neutral",
    val familyDetails: Map<String, String> = emptyMap(),
    val age: Int? = null,
    /** Age bucket label for the user, if known. */
    val ageBand: String? = null,
    /** Baseline daily patterns for the user. Null until a baseline is available. */
    val avgWakeHour: Int? = null,
    val avgWakeMinute: Int? = null,
    val avgBedHour: Int? = null,
    val avgBedMinute: Int? = null,
    val avgDailyEventCount: Int? = null,
    /** Typical nap window (start–end hour of day). Null when there is no typical nap. */
    val typicalNapStartHour: Int? = null,
    val typicalNapEndHour: Int? = null,
    /** Number of days contributing to this baseline. */
    val baselineDaysRecorded: Int = 0,
)
