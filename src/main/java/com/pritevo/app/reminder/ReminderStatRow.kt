/*
 * Holds one day's reminder outcome counts for one category.
 */
package com.pritevo.app.reminder

import kotlinx.serialization.Serializable

/**
 * Counters missing from serialized input decode to their zero defaults.
 */
@Serializable
data class ReminderStatRow(
    val day: String,
    val category: String,
    val scheduled: Int = 0,
    val delivered: Int = 0,
    val answered: Int = 0,
    val snoozed: Int = 0,
    val missed: Int = 0,
    val expired: Int = 0,
    val suppressed: Int = 0,
)
