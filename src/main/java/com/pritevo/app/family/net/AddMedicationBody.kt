/*
 * Holds the fields describing one medication as a kotlinx-serializable data class; endDate alone
 * is optional and defaults to null.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class AddMedicationBody(
    val name: String,
    val dosage: String,
    val timeOfDay: String,
    val frequency: String,
    val instructions: String,
    val color: String,
    val startDate: Long,
    val endDate: Long? = null,
)
