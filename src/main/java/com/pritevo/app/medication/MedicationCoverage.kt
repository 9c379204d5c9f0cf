package com.pritevo.app.medication

import android.content.Context

import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.proactive.TriggerCandidate

import java.time.Instant
import java.time.ZoneId

/**
 * Answers whether a scheduled medication dose is already covered by a
 * recorded intake on the same day.
 */
object MedicationCoverage {

    /**
     * True when the slot of [medicationId] at [slotMillis] is covered by a taken
     * MedicationLog on that day. False when the medication is missing.
     */
    suspend fun isCovered(
        context: Context,
        medicationId: Int,
        slotMillis: Long,
    ): Boolean {
        val dao = NareaDatabase.get(context).healthDao()
        val med = dao.getMedicationById(medicationId) ?: return false

        // Date and time of day come from the device's current zone, so the same slotMillis can
        // land on a different day or slot after a zone change.
        val at = Instant.ofEpochMilli(slotMillis).atZone(ZoneId.systemDefault())

        val slots = MedicationSchedule.slotsFor(med.timeOfDay)
        val slot = MedicationSchedule.scheduledSlotFor(med.timeOfDay, at.toLocalTime())

        // Only logs with an actual taken time count as intakes.
        val logs = dao.getTakenLogs(medicationId, at.toLocalDate()).mapNotNull { log ->
            log.takenTime?.let { taken ->
                IntakeLog(scheduled = log.scheduledTime, taken = taken)
            }
        }
        return MedicationSchedule.isCoveredByIntake(slot, slots, logs)
    }

    /**
     * Uses the date and slot already held by the dose key, so no time zone conversion happens.
     * False when the medication is missing.
     */
    suspend fun isDoseCovered(context: Context, dose: DoseKey): Boolean {
        val dao = NareaDatabase.get(context).healthDao()
        val med = dao.getMedicationById(dose.medicationId) ?: return false
        val logs = dao.getTakenLogs(dose.medicationId, dose.date).mapNotNull { log ->
            log.takenTime?.let { taken ->
                IntakeLog(scheduled = log.scheduledTime, taken = taken)
            }
        }
        return MedicationSchedule.isCoveredByIntake(
            dose.slot,
            MedicationSchedule.slotsFor(med.timeOfDay),
            logs,
        )
    }

    suspend fun isCovered(context: Context, candidate: TriggerCandidate): Boolean {
        // A null or non-numeric sourceReferenceId counts as not covered.
        val medicationId = candidate.sourceReferenceId?.toIntOrNull() ?: return false
        // Any exception thrown during the lookup yields false instead of propagating.
        return runCatching {
            isCovered(
                context = context,
                medicationId = medicationId,
                slotMillis = candidate.scheduledAt,
            )
        }.getOrDefault(false)
    }
}
