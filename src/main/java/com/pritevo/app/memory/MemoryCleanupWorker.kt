/*
 * Runs a one-time memory cleanup (v1) as daily background work that WorkManager only starts while
 * a network connection is available. Each run first checks the shared PrefsCleanupState and three
 * preconditions (household link, device token, memory consent), then builds the database-backed
 * MemoryStore and a token-carrying NareaApi into CleanupDeps for MemoryCleanupV1.run. The same
 * state object is read again after the run, so the worker cancels its own unique work as soon as
 * v1 reports done. schedule and doWork both use WORK_NAME, which ties enqueueing to
 * self-cancellation.
 */
package com.pritevo.app.memory

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.net.NareaApi
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Memory-opschoning v1 als periodieke achtergrondworker.
 *
 * **Achtergrond-consent-guard**: vóór élke run worden gezin-koppeling,
 * device-token en memory-toestemming gecontroleerd; ontbreekt er één, dan
 * eindigt de run succesvol zonder iets te doen.
 *
 * **Zelf-afschakelend**: zodra v1 afgerond is laat de worker zichzelf
 * succesvol eindigen EN unschedulen.
 */
class MemoryCleanupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val state = PrefsCleanupState(ctx)
        // When v1 is already done, the worker cancels its own periodic work so it is not started
        // again.
        if (state.isDone) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
            return Result.success()
        }
        // Consent + gezin-koppeling guard: geen netwerkpad zonder bewuste toestemming.
        if (!HouseholdSession.isConnected(ctx)) return Result.success()
        val token = HouseholdSession.deviceToken(ctx) ?: return Result.success()
        if (!MemoryConsent.shownAsOn(MemoryConsent.current())) return Result.success()

        val db = NareaDatabase.get(ctx)
        val store = MemoryStore(
            canonicalDao = db.canonicalMemoryDao(),
            candidateDao = db.memoryCandidateDao(),
            personDao = db.personDao(),
            auditDao = db.memoryAuditDao(),
            hostName = { Profile.name(ctx) },
            syncStateDao = db.onlineSyncStateDao(),
        )
        // The API client gets the token from the guard above, so requests made during the cleanup
        // carry this device's token.
        val api = NareaApi().apply { deviceToken = token }
        val deps = CleanupDeps(
            store = store,
            canonicalDao = db.canonicalMemoryDao(),
            syncStateDao = db.onlineSyncStateDao(),
            state = state,
            reclassify = { rows, language -> api.reclassify(rows, language) },
            birthdays = { BirthdaySync.runOnDevice(ctx) },
            hostName = { Profile.name(ctx) },
            candidateDao = db.memoryCandidateDao(),
        )
        // The current time is passed in as a parameter rather than read inside the run.
        return runCatching { MemoryCleanupV1.run(deps, System.currentTimeMillis()) }
            .onSuccess {
                Log.i(TAG, it.toString())
                // The run receives this same state through deps and may finish v1, so isDone is
                // checked again here.
                if (state.isDone) WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
            }
            .fold(
                onSuccess = { Result.success() },
                onFailure = {
                    if (it is CancellationException) throw it
                    Log.w(TAG, "run failed: ${it.javaClass.simpleName}")
                    Result.retry()
                },
            )
    }

    companion object {
        private const val TAG = "MemoryCleanup"
        private const val WORK_NAME = "memory_cleanup_v1"

        /** Idempotent inplannen (KEEP); annuleert het werk zodra v1 al afgerond is. */
        fun schedule(context: Context) {
            if (PrefsCleanupState(context).isDone) {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
                return
            }
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequestBuilder<MemoryCleanupWorker>(1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build()
            // With KEEP, a request already enqueued under this name stays, so repeated calls do
            // not reset the daily period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }
    }
}
