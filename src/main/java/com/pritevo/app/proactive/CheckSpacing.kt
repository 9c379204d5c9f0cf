package com.pritevo.app.proactive

/**
 * Spacing between proactive checks. Two checks about the same subject (e.g. both meal
 * follow-ups) get a wider gap than two unrelated checks.
 */
object CheckSpacing {

    /** Minimum gap between two unrelated checks. */
    const val MIN_PLANNING_GAP_MS = 10 * 60_000L

    /** Minimum gap between two checks about the same subject. */
    const val SAME_SUBJECT_MIN_GAP_MS = 60 * 60_000L

    /**
     * A check more than this far past its scheduled time counts as late. Equal to
     * [MIN_PLANNING_GAP_MS].
     */
    const val LATE_DELIVERY_MS = 10 * 60_000L

    /**
     * Only meal-prep checks may move earlier than the check they clash with.
     */
    private val LEAD_TIME_ANCHORED = setOf(TriggerSourceType.MEAL_PREP)

    /** The topic a source concerns, or null when the source has no reference or no subject. */
    fun subjectOf(sourceType: TriggerSourceType, sourceReferenceId: String?): String? {
        // A null or blank reference gives no subject, so such checks always get the unrelated gap.
        val ref = sourceReferenceId?.takeIf { it.isNotBlank() } ?: return null
        return when (sourceType) {
            // Prep and check for the same meal reference share one subject, so they must be an
            // hour apart.
            TriggerSourceType.MEAL_PREP, TriggerSourceType.MEAL_CHECK -> "meal:$ref"
            else -> null
        }
    }

    private fun subjectOf(placed: Placed): String? = subjectOf(placed.sourceType, placed.sourceReferenceId)

    /** Minimal placement data for one candidate. */
    data class Placed(
        val id: String,
        val sourceType: TriggerSourceType,
        val sourceReferenceId: String?,
        val scheduledAt: Long,
        val priority: Priority,
    )

    fun placedOf(candidate: TriggerCandidate) = Placed(
        id = candidate.id,
        sourceType = candidate.sourceType,
        sourceReferenceId = candidate.sourceReferenceId,
        scheduledAt = candidate.scheduledAt,
        priority = candidate.priority,
    )

    /** The gap owed between two checks — wider when they're about the same subject. */
    fun minGapBetween(a: Placed, b: Placed): Long {
        val subjA = subjectOf(a)
        val subjB = subjectOf(b)
        return if (subjA != null && subjA == subjB) SAME_SUBJECT_MIN_GAP_MS else MIN_PLANNING_GAP_MS
    }

    /**
     * Whether a check is more than [LATE_DELIVERY_MS] past its scheduled time.
     */
    fun isLate(scheduledAt: Long, now: Long): Boolean = now - scheduledAt > LATE_DELIVERY_MS

    /**
     * True when a late candidate should yield because another check on the same subject
     * is scheduled within [SAME_SUBJECT_MIN_GAP_MS] from now.
     */
    fun yieldsToUpcomingSameSubject(candidate: Placed, others: List<Placed>, now: Long): Boolean {
        // Exactly LATE_DELIVERY_MS past schedule is not late; the difference must exceed it.
        if (!isLate(candidate.scheduledAt, now)) return false
        val subject = subjectOf(candidate) ?: return false
        return others.any { other ->
            other.id != candidate.id &&
                subjectOf(other) == subject &&
                other.scheduledAt > now &&
                other.scheduledAt - now < SAME_SUBJECT_MIN_GAP_MS
        }
    }

    /**
     * New times for the candidates that need to move so every check is at least its gap
     * ([minGapBetween]) away from the one it clashed with. A lead-time check (meal-prep)
     * moves to the gap before the other check when that is not before [notBefore];
     * otherwise the moved check lands the gap after it. Gives up after [MAX_PASSES].
     */
    fun shiftsFor(candidates: List<Placed>, notBefore: Long): Map<String, Long> {
        val shifts = mutableMapOf<String, Long>()
        var working = candidates.sortedBy { it.scheduledAt }
        // A placement can trigger a clash at the slot it moved into; retry a bounded
        // number of times.
        repeat(MAX_PASSES) {
            val clash = firstClash(working) ?: return shifts
            val (earlier, later) = clash
            val gap = minGapBetween(earlier, later)
            // Example: kept at 12:00 and meal-prep at 12:30 for the same meal gives a 60 min gap,
            // so the prep moves to 11:00 if notBefore is at most 11:00, else to 13:00.
            val gapBefore = earlier.scheduledAt - gap
            val newTime =
                if (later.sourceType in LEAD_TIME_ANCHORED && gapBefore >= notBefore) {
                    gapBefore
                } else {
                    earlier.scheduledAt + gap
                }
            // A candidate moved in several passes keeps only its last time.
            shifts[later.id] = newTime
            working = working.map { c ->
                if (c.id == later.id) c.copy(scheduledAt = newTime) else c
            }.sortedBy { it.scheduledAt }
        }
        // Reached only after MAX_PASSES, when clashes may remain; the shifts made so far are still
        // returned.
        return shifts
    }

    private const val MAX_PASSES = 20

    /** The first pair violating its minimum gap in a sorted list, as (kept, moved). */
    private fun firstClash(sorted: List<Placed>): Pair<Placed, Placed>? {
        for (i in sorted.indices) {
            for (j in i + 1 until sorted.size) {
                val a = sorted[i]
                val b = sorted[j]
                // Equal times always clash, since neither gap is zero.
                if (b.scheduledAt - a.scheduledAt < minGapBetween(a, b)) {
                    // The later of two clashing checks moves, unless it has the
                    // smaller priority ordinal.
                    return if (b.priority.ordinal < a.priority.ordinal) {
                        // Here the kept check is the later one in time, so the moved check is
                        // placed relative to that later time.
                        b to a
                    } else {
                        a to b
                    }
                }
            }
        }
        return null
    }
}
