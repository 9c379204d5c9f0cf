/*
 * Serializable dose entry: medication, time taken, and a support flag that defaults to false.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class MedicationHistoryDoseDto(
    val medicationId: Int,
    val name: String,
    val takenAt: Long,
    val takenWithSupport: Boolean = false
)
