/*
 * Holds one reminder's type, scheduled epoch millis, status and last state and action.
 */
package com.pritevo.app.reminder

data class ReminderStatSource(
    val sourceType: String,
    val scheduledAt: Long,
    val status: String,
    val lastState: String?,
    val lastAction: String?,
)
