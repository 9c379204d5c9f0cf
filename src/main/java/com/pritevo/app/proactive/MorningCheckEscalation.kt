package com.pritevo.app.proactive

import kotlin.math.min

// Pure ladder policy for the morning check: which step runs at an alarm pass,
// and when the alarm goes off. Kept free of Android so it can be verified
// without a device.
//
// The alarm is a wall-clock deadline: it is due at the ladder's `deadlineMs`
// after the first activity.

object MorningCheckEscalation {

    /** Why the escalation sets this trigger ready. */
    const val ALERT_REASON = "no_response_morning_check"

    /**
     * Ceiling for how far the go-off is deferred to honour a morning floor at
     * the deadline. A floor ending further away does not postpone the alarm.
     */
    const val MAX_FLOOR_POSTPONE_MS = 60L * 60_000L

    /** Everything one pass decides on, gathered by the caller from live state. */
    data class Inputs(
        val now: Long,
        val firstActivityAt: Long,
        val repeatsDone: Int,
        /** Whether the phone is away from home: DROP clears the check, HOLD defers the repeat. */
        val away: AwaySuppression.Reask,
        val quiet: Boolean,
        val quietByFloor: Boolean,
        val quietUntil: Long?,
        val busy: Boolean,
        /** Evidence that the host used the phone, if any; at the deadline it withholds the alarm. */
        val signOfLife: String? = null,
    )

    /** The steps one pass of the escalation can reach. */
    enum class Step {
        SPEAK_REPEAT,
        WAIT_FOR_DEADLINE,
        POSTPONE,
        ALERT,
        CLEAR_AWAY,
        CLEAR_ACTIVE,
        CLEAR_ALIVE,
    }

    /**
     * `at` stays null for steps that need no next evaluation; `note` is the log line for the pass.
     */
    data class Decision(
        val step: Step,
        /** When to evaluate next (POSTPONE / WAIT_FOR_DEADLINE). */
        val at: Long? = null,
        val note: String,
    )

    /** The morning wellness check-in is the ONLY check-type held silent. */
    val SILENT_UNTIL_DEADLINE = setOf(TriggerSourceType.MORNING_WELLNESS_CHECKIN)

    /**
     * Whether [type]'s check holds its repeats back until its deadline instead
     * of re-asking on the plain interval.
     */
    fun silentUntilDeadline(type: TriggerSourceType?): Boolean =
        type != null && type in SILENT_UNTIL_DEADLINE

    /** The wall-clock deadline for a trigger whose first activity ran at [firstActivityAt]. */
    fun deadlineAt(firstActivityAt: Long): Long =
        firstActivityAt + ladderConfigFor(TriggerSourceType.MORNING_WELLNESS_CHECKIN).deadlineMs

    /**
     * The next re-ask time after a trigger's [repeatsDone]-th reask, spaced by
     * [intervalMs] — except that a silent-until-deadline trigger lands on its
     * deadline once a repeat has been given, and never beyond it before that.
     * Other check-types use the plain spacing.
     */
    fun nextReaskAt(
        type: TriggerSourceType,
        firstActivityAt: Long,
        repeatsDone: Int,
        now: Long,
        intervalMs: Long,
    ): Long {
        // With a 30-minute interval and the deadline 20 minutes away, the first repeat is set for
        // the deadline rather than 30 minutes out.
        val spaced = now + intervalMs
        if (!silentUntilDeadline(type)) return spaced
        val deadline = deadlineAt(firstActivityAt)
        return when {
            // The repeat has been given: hold to the deadline alarm.
            repeatsDone >= 1 -> deadline
            // Still spacing the first repeat, but never beyond the deadline.
            else -> min(spaced, deadline)
        }
    }

    /**
     * Clamp [at] to the deadline for a silent-until-deadline morning check, so a
     * deferral can never reach past it. No-op once the deadline has passed or
     * for every other check-type.
     */
    fun capAtDeadline(
        type: TriggerSourceType,
        firstActivityAt: Long,
        now: Long,
        at: Long,
    ): Long {
        if (!silentUntilDeadline(type)) return at
        val deadline = deadlineAt(firstActivityAt)
        // Past the deadline the deferral is left as it is.
        if (now >= deadline) return at
        return min(at, deadline)
    }

    /**
     * Pure: the same Inputs always give the same Decision.
     */
    fun decide(i: Inputs): Decision {
        val deadline = deadlineAt(i.firstActivityAt)
        // The order of these checks sets priority: away beats busy, busy beats a sign of life, and
        // all three beat a floor postponement.
        if (i.now >= deadline) {
            // At the deadline: the check lapses when the host is away, active
            // or shows a sign of life; a short morning floor postpones the
            // alarm; otherwise the family is alerted.
            if (i.away == AwaySuppression.Reask.DROP) {
                return Decision(Step.CLEAR_AWAY, note = "ochtendcheck vervallen: host is weg van huis")
            }
            if (i.busy) {
                return Decision(Step.CLEAR_ACTIVE, note = "ochtendcheck vervallen: telefoon in gebruik op de deadline, host is actief")
            }
            if (i.signOfLife != null) {
                return Decision(
                    Step.CLEAR_ALIVE,
                    note = "ochtendcheck niet beantwoord, wel teken van leven (${i.signOfLife}): geen alarm",
                )
            }
            // With the floor ending 40 minutes after now, the alarm waits until then; at 90
            // minutes, or with no end or one already past, the alarm goes off now.
            if (i.quiet && i.quietByFloor && i.quietUntil != null && i.quietUntil > i.now &&
                i.quietUntil - i.now <= MAX_FLOOR_POSTPONE_MS
            ) {
                return Decision(Step.POSTPONE, at = i.quietUntil, note = "alarm uitgesteld tot het einde van de ochtendvloer")
            }
            return Decision(Step.ALERT, note = "ochtendcheck onbeantwoord op de deadline: familie gealarmeerd")
        }

        // Before the deadline, leaving home clears the check outright.
        if (i.away == AwaySuppression.Reask.DROP) {
            return Decision(Step.CLEAR_AWAY, note = "ochtendcheck vervallen: host is weg van huis")
        }
        // Just off the home network: defer the repeat by 15 minutes, never past the deadline.
        if (i.away == AwaySuppression.Reask.HOLD) {
            // With the deadline 10 minutes away, the 15-minute deferral lands on the deadline
            // itself.
            return Decision(
                Step.POSTPONE,
                at = min(i.now + 900_000L, deadline),
                note = "herhaling uitgesteld: net van het thuisnetwerk af",
            )
        }
        // Checked before quiet and busy, so once the repeat is given no postponement can take its
        // place.
        if (i.repeatsDone >= 1) {
            // The repeat was already given; only the deadline alarm remains.
            return Decision(
                Step.WAIT_FOR_DEADLINE,
                at = deadline,
                note = "herhaling gehad, stil wachten tot de deadline",
            )
        }
        if (i.quiet && i.quietByFloor) {
            // A floor with no known end defers straight to the deadline.
            return Decision(Step.POSTPONE, at = min(i.quietUntil ?: deadline, deadline), note = "herhaling uitgesteld: ochtendvloer")
        }
        // A quiet (non-floor) moment skips the spoken repeat; the deadline alarm stays.
        if (i.quiet) {
            return Decision(
                Step.WAIT_FOR_DEADLINE,
                at = deadline,
                note = "herhaling overgeslagen (stil), alarm blijft staan",
            )
        }
        // The phone is in use: defer the repeat by 3 minutes, never past the deadline.
        if (i.busy) {
            return Decision(Step.POSTPONE, at = min(i.now + 180_000L, deadline), note = "herhaling uitgesteld: telefoon in gebruik")
        }
        return Decision(Step.SPEAK_REPEAT, note = "herhaling")
    }
}
