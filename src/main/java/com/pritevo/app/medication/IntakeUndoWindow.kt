package com.pritevo.app.medication

/**
 * Pure, Android-free bookkeeping for the deferred-write quick-add. [start] queues a pending entry
 * that expires [windowMs] later (and does nothing if the id is already pending), [undo] cancels it,
 * and [due] yields and removes the ids whose window elapsed, so each is committed exactly once.
 * Time is injected.
 */
class IntakeUndoWindow<K>(val windowMs: Long = DEFAULT_WINDOW_MS) {

    /**
     * Insertion-ordered, so due and drainAll return ids in the order they were started.
     */
    private val deadlines = LinkedHashMap<K, Long>()

    @Synchronized
    fun start(medicationId: K, now: Long): Boolean {
        // A repeat start keeps the original deadline rather than extending the window.
        if (deadlines.containsKey(medicationId)) return false
        deadlines[medicationId] = now + windowMs
        return true
    }

    @Synchronized
    fun isPending(medicationId: K): Boolean = deadlines.containsKey(medicationId)

    @Synchronized
    fun undo(medicationId: K): Boolean = deadlines.remove(medicationId) != null

    /**
     * Same removal as undo; returns false if the entry already expired, committed or was undone.
     */
    @Synchronized
    fun commit(medicationId: K): Boolean = deadlines.remove(medicationId) != null

    // Collect the expired ids first, then remove them, so the map isn't modified while iterating.
    @Synchronized
    fun due(now: Long): List<K> = deadlines.filterValues { it <= now }.keys.toList().also { ready ->
        ready.forEach { deadlines.remove(it) }
    }

    // Atomically empty all pending entries and return their ids.
    @Synchronized
    fun drainAll(): List<K> = deadlines.keys.toList().also { deadlines.clear() }

    /** Snapshot of the ids currently waiting in the window. */
    @Synchronized
    fun pendingIds(): Set<K> = deadlines.keys.toSet()

    companion object {
        // Ten seconds: starting at now=1000 makes the id due once now reaches 11000.
        const val DEFAULT_WINDOW_MS = 10_000L

        /** Whether a commit should write the intake: only when it isn't already covered. */
        fun shouldRecordAtCommit(alreadyCovered: Boolean): Boolean = !alreadyCovered
    }
}
