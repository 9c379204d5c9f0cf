package com.pritevo.app.proactive

import java.time.LocalTime

/**
 * Time-of-day sanity guard for proactive triggers: keeps a prompt from being
 * raised at an hour it was never written for, e.g. a meal check at 03:00, or an
 * activity nudge while the user is winding down for bed.
 *
 * Pure function — no Android or host types — so it is trivially unit-testable.
 */
internal object TimeOfDayFit {
    /**
     * The hours (local time, inclusive) during which each prompt source
     * makes contextual sense. A key absent from this map carries no time-of-day
     * constraint and is always allowed.
     */
    private val WINDOWS: Map<TriggerSourceType, IntRange> =
        mapOf(
            TriggerSourceType.MORNING_WELLNESS_CHECKIN to 5..11,
            TriggerSourceType.DAY_START to 6..11,
            TriggerSourceType.HOMECOMING_CHECK to 8..22,
            TriggerSourceType.MEAL_CHECK to 6..22,
            TriggerSourceType.MEAL_PREP to 5..22,
            TriggerSourceType.HYDRATION_PATTERN_CHECK to 6..22,
            TriggerSourceType.WELLBEING_CHECKIN to 7..22,
            TriggerSourceType.JOURNAL_FOLLOWUP to 7..22,
            TriggerSourceType.JOURNAL_PATTERN to 7..22,
            TriggerSourceType.COMMITMENT_FOLLOW_UP to 7..22,
            TriggerSourceType.ADVICE to 8..21,
            TriggerSourceType.ACTIVITY_SUGGESTION to 8..20,
            TriggerSourceType.SLEEP_CHECK to 19..23,
        )

    /**
     * True when it is appropriate to raise the prompt [sourceType] at
     * [now]. Returns `true` for an unknown [sourceType] so the guard is fail-open
     * (never silently blocks a prompt this object does not know about).
     */
    fun fits(sourceType: TriggerSourceType, now: LocalTime): Boolean {
        // Source types with no window are never blocked.
        val window = WINDOWS[sourceType] ?: return true
        // Only the hour is compared, so 19..23 for SLEEP_CHECK covers 19:00 through 23:59. No
        // window wraps past midnight, and a range with first greater than last would match no
        // hour.
        val hour = now.hour
        return hour in window.first..window.last
    }
}
