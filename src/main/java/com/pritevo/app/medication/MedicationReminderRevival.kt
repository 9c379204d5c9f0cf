package com.pritevo.app.medication

import com.pritevo.app.proactive.TriggerStatus

/**
 * Only EXPIRED triggers qualify; a live snooze also needs an id containing _snooze_ and a future
 * scheduledAt.
 */
object MedicationReminderRevival {

    /** Whether a trigger with this status needs to be scheduled again. */
    fun needsRevival(status: TriggerStatus): Boolean = status == TriggerStatus.EXPIRED

    /** Whether this is an expired snooze trigger whose time is still ahead while the dose is not yet taken today. */
    fun isLiveSnooze(id: String, status: TriggerStatus, scheduledAt: Long, now: Long, takenToday: Boolean): Boolean =
        id.contains("_snooze_") && status == TriggerStatus.EXPIRED && scheduledAt > now && !takenToday
}
