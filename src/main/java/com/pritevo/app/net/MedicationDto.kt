/*
 * Kotlinx-serializable medication record: dosage, schedule and color stay plain strings, and the
 * start and end dates are Long values.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * If endDate is missing from the input it decodes as null, and a missing active decodes as true.
 */
@Serializable
data class MedicationDto(
    val id: Int,
    val householdId: String,
    val name: String,
    val dosage: String,
    val timeOfDay: String,
    val frequency: String,
    val instructions: String,
    val color: String,
    val startDate: Long,
    val endDate: Long? = null,
    val active: Boolean = true,
)
