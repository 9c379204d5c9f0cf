package com.pritevo.app.proactive

import java.time.LocalTime

/**
 * Worker-side staleness gate: a session begins only when the source fits the
 * current time of day and the scheduled moment is still within the ladder's
 * deadline.
 */
internal object GuidedHelpFreshness {
    fun shouldBegin(
        sourceType: TriggerSourceType,
        scheduledAt: Long,
        now: Long,
        timeOfDay: LocalTime
    ): Boolean {
        if (!TimeOfDayFit.fits(sourceType, timeOfDay)) return false
        // consecutiveMisses 0 always takes the first rung's deadline, whatever retries have happened.
        val deadline = ladderConfigFor(sourceType, consecutiveMisses = 0).deadlineMs

        // This is a strict comparison, so a session reaching exactly the deadline is stale. A
        // future scheduledAt gives a negative age and passes.
        return now - scheduledAt < deadline
    }
}
