/*
 * Decides whether a missed proactive check may be asked again, and when. shouldRevive applies its
 * checks in a fixed order, and the first one that fails returns false. Medication always passes.
 * Every other type must clear away suppression, be in the revivable set, be recent enough and
 * respect any homecoming. spacedAt then places the revived checks 2 minutes apart, counting from
 * now, so they do not all fire at once.
 */
package com.pritevo.app.proactive

/**
 * Beslist of een gemiste proactieve check alsnog opnieuw gevraagd mag worden.
 * Verlopen checks (ouder dan MAX_STALENESS_MILLIS) komen niet terug, en na
 * thuiskomst wordt eerst SETTLE_AFTER_HOMECOMING_MILLIS gewacht.
 */
object MissedCheckRevival {

    /**
     * 2 h = 7,200,000 ms and 1 h = 3,600,000 ms; both are written as products of Long arithmetic.
     */
    const val MAX_STALENESS_MILLIS: Long = 2 * 60 * 60 * 1000L
    const val SETTLE_AFTER_HOMECOMING_MILLIS: Long = 60 * 60 * 1000L
    // Tussenruimte tussen opnieuw gevraagde checks.
    const val REASK_SPACING_MILLIS: Long = 2 * 60 * 1000L

    /**
     * A check whose type is not listed here never revives, except medication, which returns true
     * before this set is consulted.
     */
    val REVIVABLE_TYPES: Set<TriggerSourceType> = setOf(
        TriggerSourceType.MEDICATION,
        TriggerSourceType.MORNING_WELLNESS_CHECKIN,
        TriggerSourceType.WELLBEING_CHECKIN,
        TriggerSourceType.MEAL_CHECK,
        TriggerSourceType.HYDRATION_CHECK,
        TriggerSourceType.HYDRATION_PATTERN_CHECK,
        TriggerSourceType.JOURNAL_PATTERN,
        TriggerSourceType.JOURNAL_FOLLOWUP,
        TriggerSourceType.SLEEP_CHECK,
        TriggerSourceType.HOMECOMING_CHECK,
        TriggerSourceType.COMMITMENT_FOLLOW_UP,
    )

    /** True als deze gemiste check nu mag herleven. */
    fun shouldRevive(
        sourceType: TriggerSourceType,
        scheduledAt: Long,
        now: Long,
        homecomingAt: Long?,
        awayFromHome: Boolean,
    ): Boolean {
        // Medicatie herleeft altijd, zonder verdere controles.
        if (sourceType == TriggerSourceType.MEDICATION) return true

        // This runs after the medication shortcut, so away suppression can never block medication.
        if (AwaySuppression.shouldSuppress(sourceType, awayFromHome)) return false
        if (sourceType !in REVIVABLE_TYPES) return false
        // The comparison is strict. A check scheduled exactly 7,200,000 ms ago still passes, while
        // one scheduled a millisecond earlier does not.
        if (now - scheduledAt > MAX_STALENESS_MILLIS) return false
        if (homecomingAt != null) {
            if (scheduledAt < homecomingAt) return false // gepland vóór de thuiskomst
            // For homecomingAt = 10:00, a check scheduled at 10:05 waits until 11:00. One
            // scheduled at 09:55 was already rejected on the line above.
            if (now < homecomingAt + SETTLE_AFTER_HOMECOMING_MILLIS) return false
        }
        return true
    }

    /** Herleef-momenten uitgespreid zodat ze niet allemaal tegelijk komen. */
    fun spacedAt(index: Int, now: Long): Long = now + index * REASK_SPACING_MILLIS
}
