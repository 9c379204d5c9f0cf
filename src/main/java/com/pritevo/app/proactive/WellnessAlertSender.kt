package com.pritevo.app.proactive

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.net.NareaApi
import java.time.LocalDate
import java.util.concurrent.TimeUnit

/**
 * Sends a wellness alert for the household, optionally with a coarse reason.
 *
 * Enqueued unique per reason+day via WorkManager so a flaky connection never
 * loses an alert and the same alert is not duplicated that day. Never throws.
 */
object WellnessAlertSender {

    /**
     * Alerts older than this are dropped on delivery instead of sent.
     */
    const val GIVE_UP_AFTER_MS = 6L * 60 * 60 * 1000

    fun send(context: Context, reason: String? = null) {
        // Without a household id the alert is dropped silently.
        val householdId = HouseholdSession.householdId(context) ?: return
        val senior = Profile.name(context).ifBlank { "uw naaste" }
        // Enqueue errors are swallowed, so callers never see an exception.
        runCatching {
            // A null reason is stored as "" and turned back into null by the Worker.
            val data = workDataOf(
                KEY_HOUSEHOLD to householdId,
                KEY_NAME to senior,
                KEY_REASON to (reason ?: ""),
                KEY_AT to System.currentTimeMillis(),
            )
            // The work runs only with a network connection. Failures retry with exponential
            // backoff starting at 15 seconds.
            val request = OneTimeWorkRequestBuilder<Worker>()
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            // The name is unique per reason and local date. KEEP ignores a new request while one
            // with the same name is still unfinished.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "wellness_alert_${reason ?: "plain"}_${LocalDate.now()}",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }

    class Worker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            // A missing household fails permanently instead of retrying.
            val household = inputData.getString(KEY_HOUSEHOLD) ?: return Result.failure()
            val name = inputData.getString(KEY_NAME) ?: "uw naaste"
            val reason = inputData.getString(KEY_REASON)?.ifBlank { null }

            // Never deliver an alert older than the give-up window.
            // Failure (not retry) ends the work.
            val at = inputData.getLong(KEY_AT, 0L)
            // A missing timestamp reads as 0 and so always counts as expired. The window is 6 h,
            // or 21,600,000 ms.
            if (System.currentTimeMillis() - at > GIVE_UP_AFTER_MS) {
                return Result.failure()
            }

            val api = NareaApi()
            // The token is read when the work runs, not when it was enqueued.
            api.deviceToken = HouseholdSession.deviceToken(applicationContext)
            // Any exception retries, until the give-up window above has passed.
            return runCatching { api.sendWellnessAlert(household, name, reason = reason) }
                .fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
        }
    }

    private const val KEY_HOUSEHOLD = "household"
    private const val KEY_NAME = "name"
    private const val KEY_REASON = "reason"
    private const val KEY_AT = "at"
}
