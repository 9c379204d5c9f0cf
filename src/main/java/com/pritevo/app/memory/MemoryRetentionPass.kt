package com.pritevo.app.memory

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Expires items that are past their retention window, and prunes stale
 * candidates. Forgetting delegates to [MemoryStore.forgetItem] with a reason
 * prefixed "expired:".
 */
object MemoryRetentionPass {
    suspend fun run(
        memoryStore: MemoryStore,
        canonicalDao: CanonicalMemoryDao,
        candidateDao: MemoryCandidateDao,
        nowMillis: Long,
        mayExpire: (CanonicalMemory) -> Boolean = { true },
    ) {
        for (item in canonicalDao.allActive()) {
            // Items with no window are skipped before mayExpire is consulted.
            val window = retentionWindowDays(item) ?: continue
            if (!mayExpire(item)) continue
            // Age is counted in whole days, so with the 28-day window an item 28 days old is kept
            // and one 29 days old is forgotten.
            if (ageInDays(item, nowMillis) <= window) continue
            // A failure to forget one item does not stop the pass.
            @Suppress("TooGenericExceptionCaught")
            runCatching {
                memoryStore.forgetItem(
                    memoryId = item.id,
                    reason = "expired: ${item.type} window ${window}d",
                    actor = Actor.SYSTEM,
                )
            }
        }
        @Suppress("TooGenericExceptionCaught")
        try {
            candidateDao.expireStale(nowMillis)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged as a failure.
            throw e
        } catch (e: Exception) {
            Log.w("MemoryRetention", "expireStale failed: ${e.javaClass.simpleName}")
        }
    }
}
