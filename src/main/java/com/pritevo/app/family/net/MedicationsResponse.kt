/*
 * Serializable wrapper whose medication list decodes as empty when the field is absent.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class MedicationsResponse(
    val medications: List<MedicationDto> = emptyList()
)
