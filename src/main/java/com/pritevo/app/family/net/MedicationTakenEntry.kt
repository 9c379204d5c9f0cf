/*
 * Serializable record of a taken medication; slot day and time default to null when absent from
 * the input.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class MedicationTakenEntry(
    val medicationId: Int,
    val name: String,
    val takenAt: Long,
    val slotDay: String? = null,
    val slotTime: String? = null
)
