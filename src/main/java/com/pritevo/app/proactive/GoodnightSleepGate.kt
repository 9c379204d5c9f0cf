package com.pritevo.app.proactive

import android.content.Context

/**
 * Bedtime gate between Goodnight and pending sleep checks.
 *
 * The recentness window is **10 hours**. "Spoken recently" = a `GOODNIGHT`
 * candidate `DELIVERED` in the window before now.
 */
object GoodnightSleepGate {

    /**
     * 10 h = 36,000,000 ms. Both window ends are inclusive: at now = 36,001,000 a Goodnight at
     * 1,000 blocks and one at 999 does not.
     */
    const val WINDOW_MS: Long = 10L * 60 * 60 * 1000

    /** True iff a Goodnight trigger was spoken within the window before [now]. */
    suspend fun goodnightSpokenRecently(dao: TriggerCandidateDao, now: Long): Boolean =
        blocksSleepCheck(
            dao.deliveredBySourceTypeSince(TriggerSourceType.GOODNIGHT, now - WINDOW_MS)
                .map { it.scheduledAt },
            now,
        )

    /**
     * Closes every armed sleep-check ladder at bedtime and suppresses every due
     * pending sleep-check candidate, cancelling its notification and retiring it
     * through [retire]. Returns the ids that were closed. The ladder teardown
     * (`clearLadder`) and the retirement stay injected.
     */
    suspend fun closeSleepChecks(
        dao: TriggerCandidateDao,
        armed: List<ProactiveVoiceLadder.State>,
        context: Context,
        now: Long,
        clearLadder: (String) -> Unit,
        retire: (TriggerCandidate) -> Unit,
    ): List<String> {
        // Ids are unique and ordered: armed rounds first, then suppressed candidates.
        val closed = mutableListOf<String>()
        // Only sleep-check rounds are torn down; other armed ladders keep running.
        for (round in armed.filter { it.sourceType == TriggerSourceType.SLEEP_CHECK }) {
            clearLadder(round.triggerId)
            closed += round.triggerId
        }
        // Due pending sleep-check candidates are suppressed in silence, their
        // notification cancelled, and retired.
        for (candidate in dao.pendingBySourceType(TriggerSourceType.SLEEP_CHECK)
            .filter { it.scheduledAt <= now }
        ) {
            // The status is stored before the notification is cancelled and the row retired;
            // future-dated candidates never reach here.
            dao.upsert(candidate.copy(status = TriggerStatus.SUPPRESSED))
            CheckNotification.cancel(context, candidate.id)
            retire(candidate)
            // A candidate that was also an armed round is listed once.
            if (candidate.id !in closed) closed += candidate.id
        }
        return closed
    }

    /**
     * Pure rule: should a pending sleep-check tentative be closed at bedtime?
     * Yes whenever a Goodnight was spoken at or before [now] within
     * [WINDOW_MS]. Future-dated rows don't count; empty history means no.
     */
    fun blocksSleepCheck(goodnightAt: List<Long>, now: Long): Boolean =
        goodnightAt.any { it <= now && now - it <= WINDOW_MS }
}
