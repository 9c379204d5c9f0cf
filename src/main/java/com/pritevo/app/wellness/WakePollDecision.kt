package com.pritevo.app.wellness

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * The wake poll's rules as pure functions: whether a poll means the host is up, and when the next
 * poll runs. The morning window is the one [MorningWellnessManager] checks in (05:00 to 11:59).
 */
object WakePollDecision {

    /** First minute of the morning window (05:00). */
    const val MORNING_START_MINUTE = 5 * 60

    /** End of the morning window, exclusive (12:00). */
    const val MORNING_END_MINUTE = 12 * 60

    /** Minutes between two polls inside the morning window. */
    const val POLL_INTERVAL_MINUTES = 5L

    fun decide(
        minuteOfDay: Int,
        askedToday: Boolean,
        interactive: Boolean,
        keyguardLocked: Boolean,
    ): WakePollOutcome = when {
        minuteOfDay !in MORNING_START_MINUTE until MORNING_END_MINUTE -> WakePollOutcome.OUTSIDE_MORNING
        askedToday -> WakePollOutcome.ALREADY_ASKED
        interactive && !keyguardLocked -> WakePollOutcome.HOST_IS_UP
        else -> WakePollOutcome.NOT_YET
    }

    /**
     * The next poll: [POLL_INTERVAL_MINUTES] later while the morning is still open, else the start
     * of the next morning window (today's when it has not begun yet).
     */
    fun nextPollAt(now: Long, outcome: WakePollOutcome, zone: ZoneId = ZoneId.systemDefault()): Long {
        val at = Instant.ofEpochMilli(now).atZone(zone)
        val minuteOfDay = at.hour * 60 + at.minute
        if (outcome == WakePollOutcome.NOT_YET) {
            val next = now + POLL_INTERVAL_MINUTES * 60_000L
            val nextAt = Instant.ofEpochMilli(next).atZone(zone)
            val nextMinute = nextAt.hour * 60 + nextAt.minute
            if (nextAt.toLocalDate() == at.toLocalDate() && nextMinute < MORNING_END_MINUTE) return next
        }
        val start = LocalTime.of(MORNING_START_MINUTE / 60, MORNING_START_MINUTE % 60)
        val day = if (minuteOfDay < MORNING_START_MINUTE) at.toLocalDate() else at.toLocalDate().plusDays(1)
        return day.atTime(start).atZone(zone).toInstant().toEpochMilli()
    }
}
