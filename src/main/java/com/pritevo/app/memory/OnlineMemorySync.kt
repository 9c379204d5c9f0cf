/*
 * Keeps a queue of memories waiting to be pushed to the server and pushes them. enqueue writes a
 * sync state for a memory id. syncPending reads the pending states, loads each canonical memory
 * and sends it through api.syncMemory. On success the state is marked synced; on failure it
 * records the attempt time, error text and retry count. schedule registers a unique periodic
 * WorkManager job for MemorySyncWorker; deleted memories and on-device journal layers go out
 * stripped of content, as DELETED.
 */
package com.pritevo.app.memory

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.NareaHttpException
import com.pritevo.app.net.syncMemory
import java.time.Instant
import java.time.MonthDay
import java.time.ZoneId
import java.util.concurrent.TimeUnit

class OnlineMemorySync(
    private val canonicalDao: CanonicalMemoryDao,
    private val syncStateDao: OnlineSyncStateDao,
    private val api: NareaApi
) {
    suspend fun enqueue(memoryId: String) {
        // Only the id is set, so every other field of the state takes OnlineSyncState's defaults.
        syncStateDao.upsertState(OnlineSyncState(memoryId = memoryId))
    }

    suspend fun syncPending() {
        val pending = syncStateDao.getPendingSync()

        for (state in pending) {
            val memory = canonicalDao.findById(state.memoryId)

            // A memory no longer stored locally has nothing to send, so its state is marked synced
            // rather than left pending.
            if (memory == null) {
                syncStateDao.markSynced(state.memoryId)
                continue
            }

            // Each memory gets its own runCatching, so one failed push is recorded and the loop
            // goes on to the next pending state.
            runCatching {
                // A deleted memory or a local-only journal layer is pushed contentless,
                // as a DELETED intent.
                val localOnly = memory.status == CanonicalStatus.DELETED || staysOnDevice(memory)
                // Subject and objectValue are sent only for RELATIONSHIP and LONG_TERM_DATE
                // memories; other types send null for both, while predicate is still sent.
                val dated = memory.type == MemoryType.RELATIONSHIP ||
                    memory.type == MemoryType.LONG_TERM_DATE
                api.syncMemory(
                    deviceMemoryId = memory.id,
                    summary = if (localOnly) "" else memory.summary,
                    tags = if (localOnly) emptyList() else memory.tags,
                    memoryType = memory.type.name,
                    status = if (localOnly) CanonicalStatus.DELETED.name else memory.status.name,
                    sensitivity = memory.sensitivity.name,
                    subject = if (localOnly || !dated) null else memory.subject,
                    predicate = if (localOnly) null else memory.predicate,
                    objectValue = if (localOnly || !dated) null else memory.objectValue,
                    embedding = if (localOnly) null else memory.embedding,
                    section = if (localOnly) null else MemorySections.sectionOf(memory).name,
                    displayText = if (localOnly) null else memory.displayText,
                    savedAt = if (localOnly || memory.createdAt <= 0) null else memory.createdAt,
                    eventDate = if (localOnly) null else memory.eventDate?.let { amsterdamDate(it) },
                    monthDay = if (localOnly) {
                        null
                    } else {
                        // An invalid tag is sent as null: "02-31" passes the regex, but
                        // MonthDay.parse("--02-31") throws, so validMonthDay returns false.
                        memory.recurringMonthDay?.takeIf { validMonthDay(it) }
                    }
                )
            }.onSuccess {
                syncStateDao.markSynced(state.memoryId)
            }.onFailure { error ->
                // A server 400 to a DELETED tombstone (or a contentless local-only layer)
                // does not count as another retry.
                val teardownRejected = error is NareaHttpException && error.code == 400 &&
                    (memory.status == CanonicalStatus.DELETED || staysOnDevice(memory))
                // With retryCount 2, a 400 on a DELETED or on-device memory leaves the count at 2,
                // while any other failure stores 3; the error text is cut to 500 characters.
                syncStateDao.upsertState(
                    state.copy(
                        lastAttempt = System.currentTimeMillis(),
                        errorMessage = error.message?.take(500),
                        retryCount = if (teardownRejected) state.retryCount else state.retryCount + 1
                    )
                )
            }
        }
    }

    /** Accepts only a valid `MM-DD` tag; a malformed value such as Feb 31 is rejected. */
    private fun validMonthDay(v: String): Boolean =
        v.matches(Regex("^\\d{2}-\\d{2}$")) &&
            runCatching { MonthDay.parse("--$v") }.isSuccess

    /**
     * Calendar date (`YYYY-MM-DD`) of the timestamp in the Europe/Amsterdam zone,
     * independent of the device's current zone.
     */
    private fun amsterdamDate(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.of("Europe/Amsterdam"))
            .toLocalDate()
            .toString()

    /**
     * KEEP leaves an existing "online_memory_sync" job untouched, so calling this on every start
     * does not restart its period.
     */
    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The job runs about every four hours, only with a connected network, and a retried run
        // backs off exponentially from 15 minutes.
        val request = PeriodicWorkRequestBuilder<MemorySyncWorker>(4, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15,
                TimeUnit.MINUTES
            )
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "online_memory_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
