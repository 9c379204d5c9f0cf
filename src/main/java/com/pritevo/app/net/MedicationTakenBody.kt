/*
 * Serializable payload holding a medication id plus optional timestamp and slot fields that
 * default to null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class MedicationTakenBody(
    val medicationId: Int,
    val timestamp: Long? = null,
    val slotDay: String? = null,
    val slotTime: String? = null,
)
