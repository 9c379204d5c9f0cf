/*
 * Serializable record of one medication dose slot with its status and optional taken time.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without name or takenAt, because both have defaults.
 */
@Serializable
data class MedicationDoseDto(
    val medicationId: Int,
    val name: String = "",
    val slotTime: String,
    val status: String,
    val takenAt: Long? = null,
)
