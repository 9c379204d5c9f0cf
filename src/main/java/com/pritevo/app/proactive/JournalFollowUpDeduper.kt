package com.pritevo.app.proactive

object JournalFollowUpDeduper {

    /**
     * Default staleness window: a journal follow-up that has sat pending for
     * more than 24 hours is considered stale and expired by [sweep].
     */
    const val STALE_AFTER_MILLIS: Long = 86_400_000L  // 24 h

    /**
     * True if a pending follow-up scheduled at [scheduledAt] is older than the
     * staleness window (more than [STALE_AFTER_MILLIS] milliseconds before [now]).
     */
    fun isStale(scheduledAt: Long, now: Long): Boolean =
        now - scheduledAt > STALE_AFTER_MILLIS

    /**
     * Expire stale pending JOURNAL_FOLLOWUP candidates and collapse duplicates
     * that share the same scheduledAt slot (keeping only the oldest row).
     *
     * [retire] is called for each row about to be cancelled so the caller can
     * clean up any scheduled notification. Errors thrown by [retire] are
     * swallowed; the DB status update always runs.
     *
     * @param dao the DAO to query and update
     * @param retire side-effect called once per row that will be cancelled
     * @param now wall-clock equivalent in epoch milliseconds
     * @return total number of rows cancelled (stale + deduped)
     */
    suspend fun sweep(
        dao: TriggerCandidateDao,
        retire: (TriggerCandidate) -> Unit = {},
        now: Long = System.currentTimeMillis(),
    ): Int {
        var cancelled = 0
        // Both passes work from this one snapshot; a row exactly 24 h old is still fresh, not
        // stale.
        val pending = dao.pendingBySourceType(TriggerSourceType.JOURNAL_FOLLOWUP)

        // 1. Expire stale rows
        for (row in pending.filter { isStale(it.scheduledAt, now) }) {
            // A failing retire never stops the row being marked EXPIRED.
            runCatching { retire(row) }               // best-effort; always mark DB
            dao.upsert(row.copy(status = TriggerStatus.EXPIRED))
            cancelled++
        }

        // 2. Deduplicate rows that landed in the same scheduledAt slot
        val fresh = pending.filter { !isStale(it.scheduledAt, now) }
        // Slots match only on identical scheduledAt milliseconds.
        for ((slot, rows) in fresh.groupBy { it.scheduledAt }) {
            if (rows.size > 1) {
                // The earliest createdAt survives; on a tie, the first row in list order wins.
                val keep = rows.minByOrNull { it.createdAt } ?: continue
                for (dup in rows.filter { it.id != keep.id }) {
                    runCatching { retire(dup) }
                }
                dao.cancelPendingInSlot(
                    TriggerSourceType.JOURNAL_FOLLOWUP,
                    slot,
                    keep.id,
                )
                // Counts every non-kept row, e.g. three rows in one slot add 2.
                cancelled += rows.size - 1
            }
        }

        return cancelled
    }
}
