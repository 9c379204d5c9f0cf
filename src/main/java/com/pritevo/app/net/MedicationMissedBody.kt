/*
 * Serializable body pairing a medication id with one day and time slot, both strings.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class MedicationMissedBody(
    val medicationId: Int,
    val slotDay: String,
    val slotTime: String,
)
