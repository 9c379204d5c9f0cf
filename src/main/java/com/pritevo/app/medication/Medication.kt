package com.pritevo.app.medication

import java.time.LocalDate

/**
 * endDate is nullable, so a medication may have no end date.
 */
data class Medication(
    val id: Int = 0,
    val name: String,
    val dosage: String,
    val timeOfDay: String,
    val frequency: String,
    val instructions: String,
    val color: String,
    val iconName: String,
    val startDate: LocalDate,
    val endDate: LocalDate?,
    val active: Boolean = true,
)
