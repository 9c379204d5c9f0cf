package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.medication.IntakeUndoCoordinator
import com.pritevo.app.medication.MedicationCoverage
import com.pritevo.app.medication.MedicationMissCounter
import com.pritevo.app.medication.MedicationMissedAlertSender
import kotlinx.coroutines.runBlocking

/**
 * Wat er gebeurt wanneer een medicijn-trigger niet bevestigd is:
 * een familie-alert via [MedicationMissedAlertSender], een journal-rij,
 * en zo nodig een tik op de misteller via [MedicationMissCounter].
 *
 * Caller levert de `triggerId` op. Deze functie haalt de rest zelf op uit Room.
 */
object MedicationMissEscalation {

    fun recordMissAndAlert(context: Context, triggerId: String) {
        val appCtx = context.applicationContext
        // Without health consent nothing is sent, journaled or counted.
        if (!HealthConsent.allowsHealth(appCtx)) return

        // Haal medicatie-id op uit de trigger.
        val trigger = runCatching {
            // This blocks the calling thread. A failed lookup gives a null trigger, and the alert
            // below is still sent.
            runBlocking {
                NareaDatabase.get(appCtx).triggerCandidateDao().get(triggerId)
            }
        }.getOrNull()
        // A non-numeric sourceReferenceId gives null here. The alert still goes out, but no miss
        // is counted.
        val medId = trigger?.sourceReferenceId?.toIntOrNull()

        // Een openstaande undo voor deze medicatie gaat mee naar de alert;
        // de misteller tikt dan niet.
        val open = runCatching {
            // If the coordinator throws, this is treated as no open undo.
            IntakeUndoCoordinator.get(appCtx).pending.value
        }.getOrDefault(emptySet())
        val undoOpen = MedicationMissedAlertSender.undoOpenFor(open, medId)
        MedicationMissedAlertSender.sendForTrigger(appCtx, triggerId, undoOpen = undoOpen)
        // A journal failure is swallowed, so it never stops the miss count below.
        runCatching {
            DeliveryJournal.record(
                appCtx,
                triggerId,
                "familie-alert: medicijn niet bevestigd (in de rij)",
            )
        }

        // Alleen een misser tellen als de dosis niet al gedekt is.
        if (undoOpen) return
        // The alert has already gone out at this point. Only the counting is skipped.
        if (trigger == null || medId == null) return
        runCatching {
            runBlocking {
                val covered = MedicationCoverage
                    .isCovered(appCtx, trigger)
                // This leaves only the runBlocking block, so a covered dose is alerted but not
                // counted.
                if (covered) return@runBlocking
                MedicationMissCounter.recordMissOnce(
                    context = appCtx,
                    medicationId = medId.toString(),
                    triggerId = triggerId,
                )
            }
        }
    }
}
