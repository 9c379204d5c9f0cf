package com.pritevo.app.health

import java.time.LocalDate

/**
 * Un día ya cerrado con sus pasos finales.
 */
data class FinishedStepDay(
    val day: LocalDate,
    val steps: Int,
)
