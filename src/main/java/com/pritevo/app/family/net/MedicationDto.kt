/*
 * Holds one medication record as a data class that kotlinx serialization can encode and decode.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * When decoding, an absent endDate becomes null and an absent active becomes true.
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
