package com.pritevo.app.reminder

import com.pritevo.app.proactive.TriggerCandidate

/**
 * Picks out pending reminders sourced from the calendar that come due inside
 * the horizon, yet whose source event is no longer among the live calendar
 * ids. Returns nothing when the calendar could not be read.
 */
object CalendarReminderCleanup {
    private const val CALENDAR_PREFIX = "cal_"

    fun orphans(
        pending: List<TriggerCandidate>,
        liveSourceIds: Set<String>,
        horizonMillis: Long,
        calendarReadable: Boolean,
    ): List<TriggerCandidate> {
        // An unreadable calendar has no live ids, so every calendar reminder would look orphaned.
        // Nothing is flagged instead.
        if (!calendarReadable) return emptyList()
        return pending.filter { candidate ->
            val id = candidate.sourceReferenceId ?: return@filter false
            id.startsWith(CALENDAR_PREFIX) &&
                candidate.scheduledAt <= horizonMillis &&
                id !in liveSourceIds
        }
    }
}
