/*
 * Serializable body that records a medication as taken, with its timestamp and whether support was
 * involved.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * slotDay and slotTime default to null, so callers may leave them out.
 */
@Serializable
data class MedicationTakenBody(
    val medicationId: Int,
    val timestamp: Long,
    val withSupport: Boolean,
    val slotDay: String? = null,
    val slotTime: String? = null,
)
