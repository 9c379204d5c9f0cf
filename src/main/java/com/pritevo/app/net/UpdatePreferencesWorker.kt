/*
 * Queues a sync of user preferences to the backend that runs once the device is online. enqueue
 * stores the user id and the JSON-encoded preferences as work input, and Worker reads them back,
 * gets the device token and calls the API. A new enqueue replaces any earlier request that has not
 * finished, so only the latest preferences are sent. Missing or unreadable input, or a missing
 * token, fails the work for good; an API error is retried.
 */
package com.pritevo.app.net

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
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Enfileira la sincronización de preferencias a backend con WorkManager.
 *
 * Semántica: one-time work [ExistingWorkPolicy.REPLACE] por nombre fijo — el
 * último cambio gana.
 *
 * Constraints: [NetworkType.CONNECTED].
 */
object UpdatePreferencesWorker {

    /**
     * A fixed unique name lets REPLACE cancel any earlier request still queued under it.
     */
    private const val UNIQUE_WORK_NAME = "update_ai_preferences"
    /**
     * Input keys shared by enqueue and doWork; both sides must use the same strings or the input
     * reads back as null.
     */
    internal const val KEY_USER_ID = "userId"
    internal const val KEY_PREFS_JSON = "prefsJson"

    /**
     * Programa la sincronización. [ExistingWorkPolicy.REPLACE] garantiza que
     * sólo se ejecuta la última preferencia conocida.
     */
    fun enqueue(context: Context, userId: String, preferences: UserPreferences) {
        // Preferences travel as a JSON string because work input data holds only primitives and
        // strings.
        val input = workDataOf(
            KEY_USER_ID to userId,
            KEY_PREFS_JSON to Json.encodeToString(preferences),
        )
        // After Result.retry(), the first retry waits 15 seconds and the delay grows exponentially
        // after that.
        val request = OneTimeWorkRequestBuilder<Worker>()
            .setInputData(input)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15,
                TimeUnit.SECONDS,
            )
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    class Worker(
        context: Context,
        params: WorkerParameters,
    ) : CoroutineWorker(context, params) {

        override suspend fun doWork(): Result {
            // Retrying cannot repair missing input, so this returns failure instead of retry.
            val userId = inputData.getString(KEY_USER_ID) ?: return Result.failure()
            val prefsJson = inputData.getString(KEY_PREFS_JSON) ?: return Result.failure()
            val preferences = runCatching {
                // ignoreUnknownKeys lets JSON with extra fields still decode; any decoding
                // exception becomes failure.
                Json { ignoreUnknownKeys = true }.decodeFromString<UserPreferences>(prefsJson)
            }.getOrNull() ?: return Result.failure()

            // With no stored token there is nothing to set on the API client, so the work fails.
            val token = HouseholdSession.deviceToken(applicationContext)
                ?: return Result.failure()

            val api = NareaApi().apply { deviceToken = token }
            // Only a successful update clears the pending-sync flag; any exception from the call
            // leads to a retry.
            return runCatching {
                api.updatePreferences(userId, preferences)
            }.fold(
                onSuccess = {
                    LocalPreferencesCache.clearPendingSync(applicationContext)
                    Result.success()
                },
                onFailure = {
                    // Cualquier fallo: reintentar con backoff en lugar de rendirse de golpe.
                    Result.retry()
                },
            )
        }
    }
}
