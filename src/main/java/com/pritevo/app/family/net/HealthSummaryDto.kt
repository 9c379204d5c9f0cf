/*
 * Carries a step and medication summary decoded with kotlinx.serialization, where any field
 * missing from the input takes its default below.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class HealthSummaryDto(
    val todaySteps: Int = 0,
    val yesterdaySteps: Int? = null,
    val weeklyAverage: Int = 0,
    val trend: String = "flat",
    val benchmarkLow: Int = 5000,
    val benchmarkHigh: Int = 8000,
    val status: String = "red",
    val medicationsScheduled: Int = 0,
    val medicationsTaken: Int = 0,
    val medicationDoses: List<MedicationDoseDto> = emptyList(),
)
