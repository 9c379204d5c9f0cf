/*
 * Sends the health-consent choice to the server in the background. enqueue schedules a single
 * named one-time job that waits for a connected network, and doWork runs
 * HealthConsent.syncWithServer. A false result becomes a retry with exponential backoff starting
 * at 30 seconds.
 */
package com.pritevo.app.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Envía al servidor la elección de consentimiento de salud. Con red
 * disponible; si falla, reintenta con backoff exponencial.
 */
class HealthConsentSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ok = HealthConsent.syncWithServer(applicationContext)
        // Returning retry makes WorkManager run the job again after the backoff set in enqueue,
        // roughly 30 s, then 60 s, 120 s and so on.
        return if (ok) Result.success() else Result.retry()
    }

    companion object {
        const val UNIQUE_NAME = "health_consent_sync"

        fun enqueue(context: Context) {
            // runCatching swallows any exception from building or enqueueing the request, so
            // callers never see a failure, and in that case no job is scheduled.
            runCatching {
                val request = OneTimeWorkRequest.Builder(HealthConsentSyncWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS,
                    )
                    .build()
                // REPLACE cancels any queued or running job with the same name before adding this
                // one, so repeated calls leave only one pending sync.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    UNIQUE_NAME,
                    ExistingWorkPolicy.REPLACE, // siempre el último estado local
                    request,
                )
            }
        }
    }
}
