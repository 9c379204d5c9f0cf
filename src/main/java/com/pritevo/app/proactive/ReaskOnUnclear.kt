package com.pritevo.app.proactive

import java.time.LocalTime

/**
 * Whether an unanswerable or ambiguous proactive check that is still within its
 * kind-specific deadline should get a gentle re-ask.
 *
 * Fully independent of the UI. No re-ask for triggers that use alarm audio,
 * outside time-of-day fit, or once the deadline has passed.
 */
object ReaskOnUnclear {

    fun shouldReask(
        sourceType: TriggerSourceType,
        firstActivityAt: Long,
        now: Long,
        timeOfDay: LocalTime,
    ): Boolean {
        // Alarm-audio triggers are excluded before any time-of-day or deadline check.
        if (sourceType.usesAlarmAudio) return false
        if (!TimeOfDayFit.fits(sourceType, timeOfDay)) return false
        val deadline = ladderConfigFor(sourceType, 0).deadlineMs
        // The comparison is strict, so once exactly deadline ms have passed since first activity,
        // no re-ask is given.
        return now - firstActivityAt < deadline
    }
}
