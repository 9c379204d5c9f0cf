package com.pritevo.app.reminder

import com.pritevo.app.proactive.TriggerStatus

/**
 * Decides whether a candidate may get a fresh reminder scheduled, or has
 * already had its moment.
 */
object ReminderScheduling {
    /**
     * Statuses that mean: this candidate already had its moment.
     */
    private val HAD_ITS_MOMENT: Set<TriggerStatus> = setOf(TriggerStatus.DELIVERED, TriggerStatus.EXPIRED)

    /**
     * A null status and every status besides DELIVERED and EXPIRED allow a new reminder.
     */
    fun mayScheduleAgain(status: TriggerStatus?): Boolean = status !in HAD_ITS_MOMENT
}
