/*
 * Holds one dose's scheduled and actual intake times, without a date.
 */
package com.pritevo.app.medication

import java.time.LocalTime

data class IntakeLog(
    val scheduled: LocalTime,
    val taken: LocalTime,
)
