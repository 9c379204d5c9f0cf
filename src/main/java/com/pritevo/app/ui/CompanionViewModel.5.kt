package com.pritevo.app.ui

import android.app.Application
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.medication.DoseCards
import com.pritevo.app.medication.MedicationSchedule
import com.pritevo.app.medication.MedicationStartTimes
import com.pritevo.app.medication.MedicationTakenRecorder
import com.pritevo.app.medication.SpokenIntake
import com.pritevo.app.proactive.ProactiveVoiceLadder
import com.pritevo.app.proactive.TriggerSourceType
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part of CompanionViewModel: the handling of a spoken medication intake,
// which resolves the medicine and dose the user named and records it.
// Members used here, declared in other parts:
//   private fun setAdherencePercentage(i: Int)
//   private suspend fun handleSpokenMedicationIntakeLogsOn(active: List<Medication>, db: NareaDatabase, day: LocalDate): Map<Int, List<IntakeLog>>
//   fun loadHealthData()
class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx = application

    private companion object

    /**
     * "He tomado la pastilla roja": resuelve el medicamento dicho entre las
     * dosis abiertas, marca la DOSIS y retira sus avisos pendientes.
     */
    private suspend fun handleSpokenMedicationIntake(reply: CompanionReply) {
        val spokenName = reply.medicationTakenName ?: return
        // Without health consent nothing is read or recorded.
        if (!HealthConsent.allowsHealth(ctx)) return
        val db = NareaDatabase.get(ctx)
        val nowAt = LocalDateTime.now()
        val nowDay = nowAt.toLocalDate()

        // Del nombre dicho al medicamento concreto se decide en código,
        // solo entre los medicamentos con dosis abiertas.
        val active = runCatching { db.healthDao().getActiveMedications() }.getOrElse { emptyList() }
        val meds = active.map {
            DoseCards.Med(it.id, it.timeOfDay, MedicationStartTimes.startAt(ctx, it.id))
        }
        val (pending, upcoming) = runCatching {
            val todayLogs = handleSpokenMedicationIntakeLogsOn(active, db, nowDay)
            val recentOpen = DoseCards.openDoses(meds, todayLogs, nowAt)
            // Próximas: las que se abren en los siguientes 30 min, sin pasar de hoy.
            val soon = nowAt.plusMinutes(30)
            // Keeps the window within today: at 23:45, 30 minutes ahead is 00:15 tomorrow, so the
            // horizon becomes 23:59 today.
            val horizon = if (soon.toLocalDate() != nowDay) nowDay.atTime(23, 59) else soon
            // Doses already open now are removed, so a dose is counted either as pending or as
            // upcoming, never both.
            val upcoming = DoseCards.openDoses(meds, todayLogs, horizon) - recentOpen.toSet()
            // Antes de las 03:00 cuentan también las tomas de ayer desde las
            // 17:00 que siguen abiertas.
            val pending = if (nowAt.hour < 3) {
                val yesterday = nowDay.minusDays(1)
                val yLogs = handleSpokenMedicationIntakeLogsOn(active, db, yesterday)
                DoseCards.openDoses(meds, yLogs, yesterday.atTime(23, 59))
                    .filter { it.slot >= LocalTime.of(17, 0) }
            } else emptyList()
            Pair(pending + recentOpen, upcoming)
        }.getOrElse { Pair(emptyList(), emptyList()) }
        // Only medicines with an open or upcoming dose can be matched, so naming any other
        // medicine records nothing.
        val candidateIds = (pending + upcoming).map { it.medicationId }.toSet()
        val candidates = active.filter { it.id in candidateIds }
        val med = SpokenIntake.resolve(spokenName, candidates) ?: return
        val currentTime = nowAt.toLocalTime()
        val medPending = pending.filter { it.medicationId == med.id }
        val medUpcoming = upcoming.filter { it.medicationId == med.id }
        // Yesterday's late doses are left out, so the recap slot is the latest one still open
        // today.
        val recapSlot = medPending
            .filter { it.date == nowDay }
            .maxOfOrNull { it.slot }
            ?: MedicationSchedule.scheduledSlotFor(med.timeOfDay, currentTime)
        val takenAt = reply.medicationTakenTime
            ?.let { SpokenIntake.statedTime(it, recapSlot, currentTime) }
            ?: currentTime
        // Null when no time was spoken, so the dose is chosen without a stated slot.
        val stated = reply.medicationTakenTime
            ?.let { MedicationSchedule.scheduledSlotFor(med.timeOfDay, takenAt) }
        val dose = SpokenIntake.doseFor(medPending, medUpcoming, stated) ?: return
        // La toma se registra en código, con la hora indicada si la hay.
        MedicationTakenRecorder.recordDose(ctx, med.id, takenAt, dose.slot, dose.date)

        // The dose is already recorded, so a failure while withdrawing reminders is ignored.
        runCatching {
            val candidateDao = db.triggerCandidateDao()
            val candidates = candidateDao.findAllBySourceReference(
                TriggerSourceType.MEDICATION, med.id.toString()
            )
            for (candidate in candidates) {
                // Withdraw the pending reminder and its voice follow-up.
                NotificationManagerCompat.from(ctx).cancel(candidate.id.hashCode())
                ProactiveVoiceLadder.clear(ctx, candidate.id)
            }
        }

        withContext(Dispatchers.Main) { loadHealthData() }

        runCatching {
            val record = db.healthDao().getDailyAdherence(LocalDate.now())
            withContext(Dispatchers.Main) {
                setAdherencePercentage(record?.percentage ?: 0)
            }
        }
    }

}
