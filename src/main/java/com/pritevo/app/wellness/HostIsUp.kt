package com.pritevo.app.wellness

import com.pritevo.app.proactive.TriggerSourceType
import kotlin.ranges.IntRange

/**
 * **Host is up** — decides whether an answer to a proactive prompt settles the morning.
 */
object HostIsUp {

    /**
     * True when this answer counts as proof that the host is up for the morning.
     *
     * Answers outside [MORNING_HOURS] never count. A `MORNING_WAKE` prompt counts only when the
     * host explicitly said they are awake and the answer was not a snooze; any other source type
     * counts within the morning hours.
     */
    fun fromProactiveAnswer(
        sourceType: TriggerSourceType,
        wasSnooze: Boolean,
        hourOfDay: Int,
        /** The host deliberately answered that they are awake. */
        explicitlyAwake: Boolean = false,
    ): Boolean {
        // The hour check runs first, so even an explicit awake answer outside 5..11 never counts;
        // the range is inclusive, so an answer at hour 11 still counts.
        if (hourOfDay !in MORNING_HOURS) return false
        if (sourceType != TriggerSourceType.MORNING_WAKE) return true
        // On a wake prompt, a snooze cancels an explicit awake answer.
        return explicitlyAwake && !wasSnooze
    }

    /** Hours of the day (inclusive) in which an answer can settle the morning. */
    val MORNING_HOURS: IntRange = 5..11
}
