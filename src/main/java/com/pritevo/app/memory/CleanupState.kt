package com.pritevo.app.memory

/**
 * Persistent state of the one-time cleanup: the done-flag plus the
 * reclassify checkpoints ([classified]).
 */
interface CleanupState {
    /**
     * Persisted, so a cleanup marked done stays done across restarts.
     */
    val isDone: Boolean
    fun markDone()

    /** IDs already offered to classification. */
    fun classified(): Set<String>

    /** Second checkpoint set, filled from the second collection passed to [record]. */
    fun classifiedShort(): Set<String>

    /**
     * Takes both sets in one call: the first feeds classified, the second classifiedShort.
     */
    fun record(classified: Collection<String>, classifiedShort: Collection<String>)

    /** First call pins the cutoff = now; later calls return it. */
    fun setCutoffIfUnset(now: Long): Long

    /** The pinned cutoff, or null if not set yet. */
    fun cutoff(): Long?

    /** Miss counters per offered id. */
    fun misses(): Map<String, Int>

    /** Records that these offered ids came back without a placement. */
    fun recordMisses(ids: Collection<String>)
}
