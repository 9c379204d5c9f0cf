package com.pritevo.app.medication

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
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.HttpStatus
import com.pritevo.app.net.NareaApi
import java.util.concurrent.TimeUnit

/**
 * Pushes one [DoseKey] (a single taken medication slot) to the backend
 * through a unique OneTimeWorkRequest whose name IS the dose, so:
 *
 *  - Applying / re-applying the same slot collapses to one in-flight job via
 *    [ExistingWorkPolicy.KEEP] (no duplicate POSTs).
 *  - It survives Activity death and process death because WorkManager persists
 *    the job and waits for network.
 */
object MedicationTakenSync {

    private const val KEY_MED = "med"
    private const val KEY_DAY = "day"
    private const val KEY_TIME = "time"
    private const val KEY_TAKEN_AT = "taken_at"

    /** Give up after this long so a slot the backend never accepted doesn't
     *  retry forever. */
    const val GIVE_UP_AFTER_MS = 24L * 60L * 60L * 1000L // 24h

    /**
     * Bounded retry count for a consent refusal from the backend while the
     * local grant still says yes (see [outcomeFor]).
     */
    const val MAX_CONSENT_RETRIES = 8

    /** What the worker should do with a POST result. */
    enum class Outcome { DONE, RETRY, DROP }

    /**
     * Pure decision from a POST result (null = transport exception) plus the
     * local consent check and the worker's attempt count.
     */
    fun outcomeFor(
        status: HttpStatus?,
        localConsent: Boolean = true,
        attempt: Int = 0,
    ): Outcome = when {
        status == null -> Outcome.RETRY
        status.ok -> Outcome.DONE
        // Checked before the 4xx range below, or every 403 would drop at once. With
        // MAX_CONSENT_RETRIES at 8, attempts 0 to 7 retry and attempt 8 drops.
        isConsentRefusal(status) ->
            // A stale consent snapshot looks identical to a real revocation
            // server-side. While the local grant still says yes, keep trying
            // (bounded); otherwise drop it.
            if (localConsent && attempt < MAX_CONSENT_RETRIES)
                Outcome.RETRY else Outcome.DROP
        // 408 and 429 are transient, so they must stay above the general 4xx drop.
        status.code == 408 || status.code == 429 -> Outcome.RETRY
        status.code in 400..499 -> Outcome.DROP
        else -> Outcome.RETRY
    }

    /** Whether the backend refused the call because health consent is missing. */
    internal fun isConsentRefusal(status: HttpStatus): Boolean =
        status.code == 403 && status.body.contains("health_consent_required")

    /**
     * The name covers medication, day and time but not the taken time, so under KEEP a repeat
     * enqueue keeps the first job's timestamp.
     */
    fun uniqueName(dose: DoseKey) =
        "medication_taken_sync_${dose.medicationId}_${dose.slotDay}_${dose.slotTime}"

    /** Enqueues the idempotent POST for [dose], taken at [takenAtMillis]. */
    fun enqueue(context: Context, dose: DoseKey, takenAtMillis: Long) {
        // Any failure building or enqueueing the request is swallowed, so callers get no signal.
        runCatching {
            // Retries wait 30 s and then double each attempt, up to WorkManager's maximum backoff.
            val work = OneTimeWorkRequestBuilder<Worker>()
                .setInputData(
                    workDataOf(
                        KEY_MED to dose.medicationId,
                        KEY_DAY to dose.slotDay,
                        KEY_TIME to dose.slotTime,
                        KEY_TAKEN_AT to takenAtMillis,
                    )
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(uniqueName(dose), ExistingWorkPolicy.KEEP, work)
        }
    }

    class Worker(
        context: Context,
        params: WorkerParameters,
    ) : CoroutineWorker(context, params) {

        override suspend fun doWork(): Result {
            // Always re-check consent at fire time: a job enqueued moments
            // before the user flipped the toggle off must not ship.
            if (!HealthConsent.allowsHealth(applicationContext)) {
                return Result.success() // nothing to retry; user said no
            }
            val household = HouseholdSession.householdId(applicationContext)
                ?: return Result.success()

            // A missing key reads as -1 and fails without retry, since the same input would fail
            // again.
            val medicationId = inputData.getInt(KEY_MED, -1).takeIf { it >= 0 }
                ?: return Result.failure()
            val slotDay = inputData.getString(KEY_DAY) ?: return Result.failure()
            val slotTime = inputData.getString(KEY_TIME) ?: return Result.failure()
            // A missing timestamp falls back to this run's time, so the age check below can never
            // trip for it.
            val takenAt = inputData.getLong(KEY_TAKEN_AT, System.currentTimeMillis())

            // Stop retrying after GIVE_UP_AFTER_MS: if the backend never took
            // it by now, it's not going to.
            if (System.currentTimeMillis() - takenAt > GIVE_UP_AFTER_MS) {
                // For example, a dose taken at 08:00 stops retrying once a run starts after 08:00
                // the next day.
                return Result.failure()
            }

            val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(applicationContext) }
            val status = runCatching {
                api.logMedicationDose(
                    householdId = household,
                    medicationId = medicationId,
                    takenAtMillis = takenAt,
                    slotDay = slotDay,
                    slotTime = slotTime,
                )
            }.getOrNull()

            // Consent is read again after the POST because it may have changed while the call was
            // in flight.
            val outcome = outcomeFor(
                status = status,
                localConsent = HealthConsent.allowsHealth(applicationContext),
                attempt = runAttemptCount,
            )
            return when (outcome) {
                Outcome.DONE -> Result.success()
                Outcome.RETRY -> Result.retry()
                Outcome.DROP -> Result.failure()
            }
        }
    }
}
