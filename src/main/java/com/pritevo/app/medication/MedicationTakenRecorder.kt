package com.pritevo.app.medication

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HouseholdSession
import java.time.LocalDate
import java.time.ZoneId

/**
 * Marca una toma de medicación.
 *
 * Centraliza:
 *  - consentimiento;
 *  - log de la toma en Room;
 *  - cierre del aviso de la dosis.
 */
object MedicationTakenRecorder {

    /** Devuelve la medicación si la toma quedó registrada, o null. */
    suspend fun record(
        context: Context,
        medicationId: Int,
        takenAt: java.time.LocalTime = java.time.LocalTime.now(),
        slot: java.time.LocalTime? = null
    ): Medication? = when (val r = recordDose(context, medicationId, takenAt, slot)) {
        is IntakeResult.Recorded -> r.medication
        else -> null
    }

    /**
     * Registra la toma y cierra el aviso de esa dosis. Sin slot explícito, se deriva
     * de la hora en que se toma.
     */
    suspend fun recordDose(
        context: Context,
        medicationId: Int,
        takenAt: java.time.LocalTime = java.time.LocalTime.now(),
        slot: java.time.LocalTime? = null,
        date: LocalDate = LocalDate.now()
    ): IntakeResult {
        // Without health consent nothing is read or written, and the result is the same as for an
        // unknown medication id.
        if (!HealthConsent.allowsHealth(context)) return IntakeResult.NotRecorded
        val dao = NareaDatabase.get(context).healthDao()
        val med = dao.getMedicationById(medicationId) ?: return IntakeResult.NotRecorded

        // An explicit slot wins. Otherwise the slot is derived from the medication's times and the
        // hour it was taken.
        val key = if (slot != null) DoseKey(medicationId, date, slot)
                  else DoseKey.forIntakeAt(medicationId, med.timeOfDay, date, takenAt)
        val slots = MedicationSchedule.slotsFor(med.timeOfDay)
        // Logs without a taken time are dropped, so they never count as covering the slot.
        val alreadyTaken = alreadyRecorded(
            key.slot, slots,
            dao.getTakenLogs(medicationId, date).mapNotNull { logged ->
                logged.takenTime?.let { taken -> IntakeLog(logged.scheduledTime, taken) }
            }
        )

        if (!alreadyTaken) {
            // Registrar la toma.
            dao.logMedicationTaken(
                MedicationLog(
                    medicationId = medicationId,
                    date = date,
                    scheduledTime = key.slot,
                    takenTime = takenAt
                )
            )
        } else {
            // A duplicate still closes the notice, but it writes no log, leaves the miss counter
            // untouched and enqueues no sync. A failure while closing is ignored.
            runCatching { MedicationIntakeClosure.closeCovered(context, medicationId) }
            return IntakeResult.AlreadyRecorded(med)
        }

        // Anotar la toma en el contador de olvidos de esa medicación.
        MedicationMissCounter.recordTaken(context, medicationId.toString())

        // Cerrar el aviso de esa dosis.
        runCatching { MedicationIntakeClosure.closeCovered(context, medicationId) }

        // En modo hogar, encolar el sync (únicamente si hay hogar).
        if (HouseholdSession.householdId(context) != null) {
            val takenAtMs = takenAtMillis(date, key.slot, takenAt)
            MedicationTakenSync.enqueue(context, key, takenAtMs)
        }

        return IntakeResult.Recorded(med)
    }

    fun takenAtMillis(
        slotDate: LocalDate,
        slot: java.time.LocalTime,
        takenAt: java.time.LocalTime,
        zone: ZoneId = ZoneId.systemDefault()
    ): Long {
        // Una dosis de tarde/noche tomada pasada la medianoche cuenta para el día siguiente.
        val eventDate = if (slot >= java.time.LocalTime.of(17, 0) && takenAt.hour < 3) {
            // A slot at or after 17:00 taken before 03:00 is dated the next day. For example, slot
            // 21:00 on the 10th taken at 01:30 gives the 11th at 01:30.
            slotDate.plusDays(1)
        } else {
            slotDate
        }
        return eventDate.atTime(takenAt).atZone(zone).toInstant().toEpochMilli()
    }

    fun alreadyRecorded(
        slot: java.time.LocalTime,
        slots: List<java.time.LocalTime>,
        logs: List<IntakeLog>
    ): Boolean = MedicationSchedule.isCoveredByIntake(slot, slots, logs)
}
