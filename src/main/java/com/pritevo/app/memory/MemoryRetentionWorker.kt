package com.pritevo.app.memory

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.Profile
import java.util.concurrent.TimeUnit

/**
 * Daily memory maintenance: expires short-term memories, re-arms the birthday
 * chain on device and back-fills embeddings. Only a failed expiry pass asks
 * WorkManager for a retry.
 */
class MemoryRetentionWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        private const val UNIQUE_NAME = "memory_retention"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()
            val request = PeriodicWorkRequestBuilder<MemoryRetentionWorker>(1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an already enqueued schedule in place, so calling this on every start
            // does not restart the one-day period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }
    }

    override suspend fun doWork(): Result {
        val db = NareaDatabase.get(applicationContext)
        val store = MemoryStore(
            canonicalDao = db.canonicalMemoryDao(),
            candidateDao = db.memoryCandidateDao(),
            personDao = db.personDao(),
            auditDao = db.memoryAuditDao(),
            hostName = { Profile.name(applicationContext) },
            syncStateDao = db.onlineSyncStateDao(),
        )
        // Expiry is isolated so a cleanup failure never blocks the birthday
        // re-armer below; its outcome decides the result of the work.
        val prefsCleanupState = PrefsCleanupState(applicationContext)
        // One timestamp serves both the install cutoff and the pass, so both agree within a run.
        val now = System.currentTimeMillis()
        // Stored only when unset, so later runs get the first run's time back rather than their
        // own now.
        val installedAt = prefsCleanupState.setCutoffIfUnset(now)
        val classifiedShort = prefsCleanupState.classifiedShort()
        val givenUpIds = MemoryCleanupV1.givenUpIds(prefsCleanupState)
        val expiry = runCatching {
            MemoryRetentionPass.run(store, db.canonicalMemoryDao(), db.memoryCandidateDao(), now) { r ->
                MemoryCleanupV1.mayExpire(r, classifiedShort, installedAt, givenUpIds)
            }
        }

        // Birthday re-armer. Runs before the embedding backfill below so the
        // re-arm does not wait on it.
        BirthdaySync.runOnDevice(applicationContext)

        // Embedding back-fill; a failure here does not change the result.
        runCatching {
            val embedder = MemoryEmbedder(applicationContext)
            try {
                // A null embedding stays null here instead of becoming an empty list.
                MemoryEmbeddingBackfill.run(db.canonicalMemoryDao()) { embedder.embed(it)?.toList() }
            } finally {
                // Closed in finally so the embedder is released even when the backfill throws; the
                // outer runCatching then swallows that error.
                embedder.close()
            }
        }

        // Only the expiry outcome chooses between success and retry.
        return expiry.fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
    }
}
