/*
 * Wraps a single MedicationDto under the medication property for kotlinx serialization.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class AddMedicationResponse(val medication: MedicationDto)
