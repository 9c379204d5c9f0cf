package com.pritevo.app.health

import java.time.LocalDate

/**
 * Pasos del día + minutos de actividad. [syncedToFamily] indica que ya se mandaron a la familia.
 */
data class DailySteps(
    val date: LocalDate = LocalDate.now(),
    val steps: Int = 0,
    val activityMinutes: Int = 0,
    val syncedToFamily: Boolean = false,
)
