/*
 * Runs as a WorkManager job: when the household is connected and has a device token, it builds an
 * API client and an online sync over the database DAOs, syncs family edits, then pushes pending
 * memories, asking for a retry if that push throws.
 */
package com.pritevo.app.memory

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi

/**
 * Achtergrondtaak die openstaande geheugens online synchroniseert; bij een fout wordt het
 * later opnieuw geprobeerd.
 */
class MemorySyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Being disconnected or having no token counts as success, so no retry is scheduled.
        if (!HouseholdSession.isConnected(applicationContext)) return Result.success()
        val deviceToken = HouseholdSession.deviceToken(applicationContext) ?: return Result.success()
        val db = NareaDatabase.get(applicationContext)
        val api =
            NareaApi().apply {
                this.deviceToken = deviceToken
            }
        val sync =
            OnlineMemorySync(
                db.canonicalMemoryDao(),
                db.onlineSyncStateDao(),
                api,
            )

        // Eerst de gezinsbewerkingen synchroniseren (uitkomst genegeerd), daarna de openstaande geheugens.
        FamilyMemoryEdits.sync(applicationContext)
        return try {
            sync.syncPending()
            Result.success()
        } catch (error: Throwable) {
            // A throwable from syncPending leads to a retry rather than a failure.
            Result.retry()
        }
    }
}
