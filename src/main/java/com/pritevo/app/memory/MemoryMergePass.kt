package com.pritevo.app.memory

import java.util.LinkedHashMap

/**
 * Household cleanup: fold live rows that state the same fact into one, the oldest surviving.
 */
object MemoryMergePass {

    /**
     * Fold live rows that state the same FACT onto the oldest one: identity from [MemoryKey]
     * (same subject, predicate and object), so phrasing differences and a host's own
     * name fold together. Later duplicates are rewritten as [CanonicalStatus.SUPERSEDED] by the
     * survivor. Coexisting facts (two habits with different objects) are never merged.
     *
     * @return the number of rows folded.
     */
    suspend fun run(
        canonicalDao: CanonicalMemoryDao,
        hostName: String,
        now: Long = System.currentTimeMillis(),
        syncStateDao: OnlineSyncStateDao? = null,
    ): Int {
        val active = canonicalDao.allActive()
        if (active.size < 2) return 0
        val survivorsByKey = LinkedHashMap<MemoryKey, CanonicalMemory>()
        var folded = 0
        // Ascending createdAt makes the first row seen per key the oldest, so it survives.
        // sortedBy is stable, so ties keep DAO order.
        active.sortedBy { it.createdAt }.forEach { memory ->
            val key = MemoryKey.of(memory.subject, memory.predicate, memory.objectValue, hostName)
            // Keys compare by all three normalised fields, the same test as sameFactAs.
            val survivor = survivorsByKey[key]
            if (survivor == null) {
                survivorsByKey[key] = memory
                return@forEach
            }
            // The survivor is never rewritten. A row that is not written is neither counted nor
            // queued for sync.
            val written = canonicalDao.updateIfActive(
                memory.copy(
                    status = CanonicalStatus.SUPERSEDED,
                    supersedesMemoryId = survivor.id,
                    validUntil = now,
                    updatedAt = now,
                ),
            )
            // Only rows this pass actually superseded are counted and marked for sync.
            if (written) {
                syncStateDao?.upsertState(OnlineSyncState(memory.id))
                folded += 1
            }
        }
        return folded
    }
}
