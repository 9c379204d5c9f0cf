/*
 * Decodes a list of taken-medication entries; a missing list decodes as empty rather than failing.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class TakenTodayResponse(
    val taken: List<MedicationTakenEntry> = emptyList(),
)
