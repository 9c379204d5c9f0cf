package com.pritevo.app.proactive

/**
 * Companion session batching.
 *
 * When the phone is free, waiting checks can join the leading trigger in
 * one session, each gated by the MissedCheckRevival rule.
 * COMPANION_MIN_GAP_MS keeps a recently spoken check out of the session;
 * MAX_CHECKS_PER_SESSION caps the session size.
 *
 * Pure (except suspending DAO gather).
 */
object ProactiveSessionPlanner {

    /** Maximum number of checks in one session, the leading one included. */
    const val MAX_CHECKS_PER_SESSION = 3

    /**
     * Minimum time since a check was last spoken before it may join a
     * session as a companion again.
     */
    const val COMPANION_MIN_GAP_MS = 25 * 60_000L

    /**
     * Which candidates can join a batched conversation at all: no
     * interaction options, allowed to wait for a free phone, and of a
     * revivable source type.
     */
    fun mayJoinSession(candidate: TriggerCandidate): Boolean =
        candidate.interactionOptions.isEmpty() &&
            DeferUntilFree.mayWaitForFreePhone(candidate.sourceType) &&
            MissedCheckRevival.REVIVABLE_TYPES.contains(candidate.sourceType)

    /**
     * Trigger IDs to present as ONE companion session, ordered by scheduled time.
     *
     * Returns only the leading trigger's ID when it may not join a session.
     *
     * @param leading the just-resolved visible trigger
     * @param waiting deferred checks
     * @param openUnanswered armed-but-unanswered checks from an earlier
     *   session; still gated by MissedCheckRevival.
     * @param lastSpokenAt per-trigger-ID last delivery time; a companion is
     *   skipped if it spoke within [COMPANION_MIN_GAP_MS].
     */
    fun plan(
        leading: TriggerCandidate,
        waiting: List<TriggerCandidate>,
        openUnanswered: List<TriggerCandidate>,
        now: Long,
        homecomingAt: Long?,
        awayFromHome: Boolean,
        lastSpokenAt: Map<String, Long> = emptyMap(),
    ): List<String> {
        // A leading trigger that may not join a companion session owns its
        // own conversation outright: do not absorb unrelated waiting checks
        // into a confirm/slot/mood flow.
        if (!mayJoinSession(leading)) return listOf(leading.id)
        // distinctBy keeps the first occurrence, so a waiting copy wins over the same ID in
        // openUnanswered.
        val companions = (waiting + openUnanswered)
            .distinctBy { it.id }
            .filter { it.id != leading.id }
            .filter { mayJoinSession(it) }
            .filter { candidate ->
                val lastSpoken = lastSpokenAt[candidate.id]
                // The gap is inclusive: a check spoken exactly 1_500_000 ms (25 minutes) ago may
                // join again.
                lastSpoken == null || now - lastSpoken >= COMPANION_MIN_GAP_MS
            }
            .filter {
                // The limit of MAX_CHECKS_PER_SESSION - 1 is applied after sorting, so the
                // earliest-due companions are kept, at most two.
                MissedCheckRevival.shouldRevive(
                    sourceType = it.sourceType,
                    scheduledAt = it.scheduledAt,
                    now = now,
                    homecomingAt = homecomingAt,
                    awayFromHome = awayFromHome,
                )
            }
            .sortedBy { it.scheduledAt }
            .take(MAX_CHECKS_PER_SESSION - 1)
        // The leading trigger is sorted in with the companions, so it is not always first. For
        // example, with companions due at 100 and 300 and the leading trigger at 200, the order is
        // 100, 200, 300.
        return (listOf(leading) + companions)
            .sortedBy { it.scheduledAt }
            .map { it.id }
    }

    /**
     * The two batch sources for [plan]: every waiting deferred check plus
     * open checks left armed-and-unanswered by earlier sessions.
     * Companion reads only - [plan] applies MissedCheckRevival.
     */
    suspend fun gather(
        triggerDao: TriggerCandidateDao,
        interactionDao: ProactiveInteractionDao,
        armedTriggerIds: Set<String>,
    ): SessionPool {
        // No filtering happens here; plan applies the session and revival rules to both lists.
        val waiting = triggerDao.deferredCandidates()
        // IDs are deduplicated before lookup, so each trigger is fetched once. IDs that are not
        // armed, or have no stored candidate, are dropped.
        val openUnanswered = interactionDao.awaitingResponse()
            .map { it.triggerId }
            .distinct()
            .filter { it in armedTriggerIds }
            .mapNotNull { triggerDao.get(it) }
        return SessionPool(waiting = waiting, openUnanswered = openUnanswered)
    }
}
