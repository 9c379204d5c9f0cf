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
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.net.HttpStatus
import com.pritevo.app.net.NareaApi
import java.util.concurrent.TimeUnit

/**
 * Meldt via WorkManager (netwerk-bewust, met backoff) aan de server dat een
 * medicatie-dosis mogelijk is gemist.
 *
 * Stopt zodra de opvolgingstaak [GIVE_UP_AFTER_MS] oud is.
 *
 * Bij een trigger-opvolging wordt vóór het versturen eerst de overname-lijst
 * van de server ververst ([MedicationTakenElsewhere.pullFromServer]); is de
 * dosis inmiddels gedekt ([MedicationCoverage]), dan gaat er geen melding uit.
 */
object MedicationMissedAlertSender {

    /**
     * These keys are stored with queued work, so renaming them breaks requests that are already
     * enqueued.
     */
    private const val KEY_MED = "med"
    private const val KEY_DAY = "day"
    private const val KEY_TIME = "time"
    private const val KEY_AT = "at"

    /** Trigger-opvolging: het trigger-id. */
    private const val KEY_TRIGGER = "trigger"

    /** De gemiste dosis ook meteen tellen. */
    private const val KEY_COUNT_MISS = "count_miss"

    /** Na dit venster droppen we de vertraagde levering. */
    const val GIVE_UP_AFTER_MS: Long = 6 * 60 * 60 * 1000L // 6 uur

    /**
     * De melding-vertraging terwijl er een ongedaan-keuze openstaat
     * ([IntakeUndoCoordinator]).
     */
    val INITIAL_DELAY_MS: Long = 15_000L

    /**
     * De werkelijke vertraging voor deze opvolging: het ongedaan-venster als
     * er een ongedaan-keuze openstaat, anders direct. Pure functie.
     */
    fun initialDelayFor(undoOpen: Boolean): Long =
        if (undoOpen) INITIAL_DELAY_MS else 0L

    /**
     * Blijft deze dosis in de ongedaan-venster-hold? Zolang de keuze nog niet
     * definitief is, mag er geen mist-melding uitgaan. Pure functie.
     */
    fun holdForUndo(pending: Set<DoseKey>, dose: DoseKey): Boolean =
        dose in pending

    /** Heeft deze medicatie nu een openstaande ongedaan-keuze? Pure functie. */
    fun undoOpenFor(pending: Set<DoseKey>, medicationId: Int?): Boolean =
        medicationId != null && pending.any { it.medicationId == medicationId }

    /**
     * Same medicationId, day and time give the same name, so each dose has at most one live
     * request.
     */
    fun uniqueName(dose: DoseKey) =
        "medication_missed_${dose.medicationId}_${dose.slotDay}_${dose.slotTime}"

    fun uniqueNameForTrigger(triggerId: String) =
        "medication_missed_trigger_$triggerId"

    /**
     * Mist-opvolging voor een medicijn-trigger: de dosis wordt pas bij
     * uitvoeren herleid. Bewaakt opnieuw consent + huishouden vóór verzending.
     * Met [undoOpen] wacht de taak eerst het ongedaan-venster af en wordt de
     * dosis ook als gemist geteld.
     */
    fun sendForTrigger(context: Context, triggerId: String, undoOpen: Boolean = false) {
        // Fouten van WorkManager worden genegeerd.
        runCatching {
            // The exponential backoff starts at 15 s and doubles: 15 s, 30 s, 60 s and so on, all
            // within GIVE_UP_AFTER_MS.
            val request = OneTimeWorkRequestBuilder<Worker>()
                .setInputData(
                    workDataOf(
                        KEY_TRIGGER to triggerId,
                        KEY_AT to System.currentTimeMillis(),
                        KEY_COUNT_MISS to undoOpen,
                    ),
                )
                .setInitialDelay(initialDelayFor(undoOpen), TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            // KEEP ignores a new request while one with this name is still queued or running. The
            // original KEY_AT and delay stay in force.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                uniqueNameForTrigger(triggerId),
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }

    fun send(context: Context, dose: DoseKey) {
        // Fouten van WorkManager worden genegeerd.
        runCatching {
            val request = OneTimeWorkRequestBuilder<Worker>()
                .setInputData(
                    workDataOf(
                        KEY_MED to dose.medicationId,
                        KEY_DAY to dose.slotDay,
                        KEY_TIME to dose.slotTime,
                        KEY_AT to System.currentTimeMillis(),
                    ),
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            // The same KEEP rule applies here. A second send for an unfinished dose keeps the
            // first request's timestamp.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                uniqueName(dose),
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }

    /**
     * Wat een verzendpoging-uitkomst voor de taak betekent:
     * - [DONE] — aangekomen: klaar.
     * - [RETRY] — voorbijgaand (netwerk, >=500, timeout): later opnieuw.
     * - [DROP] — definitieve weigering: laten vallen.
     * - [LEGACY] — oude server: de oude melding versturen.
     */
    enum class Outcome { DONE, RETRY, DROP, LEGACY }

    fun outcomeFor(
        status: HttpStatus?,
        localConsent: Boolean = true,
        attempt: Int = 0,
    ): Outcome = when {
        // A null status means the call threw. This is treated as a transient error.
        status == null -> Outcome.RETRY
        status.ok -> Outcome.DONE
        // 404 zonder JSON-lichaam: server zonder dit endpoint, terugvallen op
        // de oude melding.
        status.code == 404 && !status.body.trimStart().startsWith("{") -> Outcome.LEGACY
        status.code == 400 -> Outcome.LEGACY
        // Consent-weigering van de server: met lokale toestemming begrensd
        // opnieuw proberen, anders droppen.
        MedicationTakenSync.isConsentRefusal(status) ->
            if (localConsent && attempt < 8) Outcome.RETRY
            else Outcome.DROP
        status.code == 408 || status.code == 429 -> Outcome.RETRY
        status.code in 400..499 -> Outcome.DROP
        else -> Outcome.RETRY
    }

    class Worker(
        context: Context,
        params: WorkerParameters,
    ) : CoroutineWorker(context, params) {

        override suspend fun doWork(): Result {
            // Returning success rather than failure ends the work for good. Without consent
            // nothing is sent and nothing is retried.
            if (!HealthConsent.allowsHealth(applicationContext)) {
                return Result.success()
            }
            val at = inputData.getLong(KEY_AT, 0L)
            // The age counts from enqueue time, so the initial delay and every backoff wait use up
            // this window. A missing KEY_AT reads as 0, which always exceeds the window and fails
            // the work.
            if (System.currentTimeMillis() - at > GIVE_UP_AFTER_MS) {
                return Result.failure()
            }
            val householdId = HouseholdSession.householdId(applicationContext)
                ?: return Result.success()
            val api = NareaApi().apply {
                deviceToken = HouseholdSession.deviceToken(applicationContext)
            }

            val triggerId = inputData.getString(KEY_TRIGGER)
            val dose = if (triggerId != null) {
                // Any exception during resolution, including one thrown by the server pull,
                // becomes a retry, not a failure.
                when (val resolved = runCatching { doseForTrigger(triggerId) }.getOrElse {
                    return Result.retry()
                }) {
                    // Dosis al gedekt: niet versturen (werk geslaagd).
                    TriggerDose.Covered -> return Result.success()
                    // Trigger/medicatie niet herleidbaar: terugval op de oude
                    // melding.
                    TriggerDose.Unknown -> return legacy(api, householdId)
                    is TriggerDose.Found -> resolved.dose
                }
            } else {
                // A missing KEY_MED reads as -1. If parsing fails, the work fails, because
                // retrying cannot repair the input.
                DoseKey.parse(
                    inputData.getInt(KEY_MED, -1),
                    inputData.getString(KEY_DAY),
                    inputData.getString(KEY_TIME),
                ) ?: return Result.failure()
            }

            // Staat er voor deze dosis nog een ongedaan-keuze open, dan later
            // opnieuw proberen.
            val pending = runCatching {
                // If the coordinator is unavailable, the dose is treated as not held.
                IntakeUndoCoordinator.get(applicationContext).pending.value
            }.getOrDefault(emptySet())
            if (holdForUndo(pending, dose)) {
                // Each hold is a retry, so it raises runAttemptCount and uses up the 6-hour
                // window.
                return Result.retry()
            }

            // This runs on every attempt that gets past the undo hold, retries included, each time
            // with the same triggerId. It runs before sending, so the miss is counted even if the
            // report later fails.
            if (triggerId != null && inputData.getBoolean(KEY_COUNT_MISS, false)) {
                runCatching {
                    MedicationMissCounter.recordMissOnce(applicationContext, dose.medicationId.toString(), triggerId)
                }
            }

            val status = runCatching {
                api.reportMedicationMissed(
                    householdId,
                    dose.medicationId,
                    dose.slotDay,
                    dose.slotTime,
                )
            }.getOrNull()
            // Consent is read again after the network call, so a withdrawal during the request
            // leads to DROP on a consent refusal.
            val localConsent = HealthConsent.allowsHealth(applicationContext)
            return when (outcomeFor(status, localConsent, runAttemptCount)) {
                Outcome.DONE -> Result.success()
                Outcome.DROP -> Result.failure()
                Outcome.RETRY -> Result.retry()
                Outcome.LEGACY -> legacy(api, householdId)
            }
        }

        /**
         * Oude opvolging voor een server zonder mist-endpoint: een algemene
         * welzijnsmelding met de naam uit het profiel.
         */
        private suspend fun legacy(api: NareaApi, householdId: String): Result {
            val name = Profile.name(applicationContext)
                .ifBlank { "uw naaste" }
            // A failed legacy alert retries, which is still limited by the 6-hour window.
            return runCatching { api.sendWellnessAlert(householdId, name) }
                .fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
        }

        /** Trigger-id -> dosis (slot uit planning, anders uit trigger-moment). */
        private suspend fun doseForTrigger(triggerId: String): TriggerDose {
            val nareaDb = NareaDatabase.get(applicationContext)
            val trigger = nareaDb.triggerCandidateDao().get(triggerId)
                ?: return TriggerDose.Unknown
            // sourceReferenceId must parse as an Int. Otherwise the trigger falls back to the
            // legacy alert.
            val medicationId = trigger.sourceReferenceId?.toIntOrNull()
                ?: return TriggerDose.Unknown
            val med = nareaDb.healthDao().getMedicationById(medicationId)
            // When the medication is gone, the slot is derived from the trigger moment, not from
            // the schedule.
            val dose = if (med != null) {
                DoseKey.forTrigger(med.id, med.timeOfDay, trigger.scheduledAt)
            } else {
                DoseKey.fromTriggerTime(medicationId, trigger.scheduledAt)
            }

            // Eerst de overname-lijst van de server verversen.
            MedicationTakenElsewhere.pullFromServer(applicationContext)

            val covered = MedicationCoverage.isDoseCovered(applicationContext, dose)
            return if (covered) TriggerDose.Covered else TriggerDose.Found(dose)
        }

        /** Doel-resolutie van de medicatie-opvolging. */
        private sealed interface TriggerDose {
            /** Dosis al gedekt: niets meer te versturen. */
            data object Covered : TriggerDose
            /** Trigger/medicatie niet herleidbaar: terugval op de oude melding. */
            data object Unknown : TriggerDose
            data class Found(val dose: DoseKey) : TriggerDose
        }
    }
}
