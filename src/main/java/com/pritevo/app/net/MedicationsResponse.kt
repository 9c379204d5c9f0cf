/*
 * Serializable wrapper for a medication list; a missing list decodes as empty.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class MedicationsResponse(
    val medications: List<MedicationDto> = emptyList(),
)
