package com.pritevo.app.medication

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.locale.HostStrings
import com.pritevo.app.proactive.CheckNotification
import com.pritevo.app.proactive.MedicationTriggerSource
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.proactive.scheduledOnDay
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Bridges medications into the proactive trigger machinery.
 *
 * Given the user's active medications, it materializes today's upcoming reminders as
 * [TriggerSourceType.MEDICATION] candidates and schedules them via [TriggerScheduler].
 * A dose slot that is already covered by a recorded taking is not scheduled.
 */
class MedicationScheduler(private val context: Context) {

    /**
     * Schedule today's reminders for every active, not-yet-ended medication that is due today
     * and whose doses lie ahead of now. Does nothing without health consent.
     */
    fun scheduleMedications(meds: List<Medication>) {
        // Without health consent nothing is scheduled or revived, and stored reminders are left
        // untouched.
        if (!HealthConsent.allowsHealth(context)) return
        val now = LocalDate.now()
        // A medication whose end date is today still qualifies; only an end date before today
        // excludes it.
        meds
            .filter { it.active && (it.endDate == null || !it.endDate.isBefore(now)) }
            .filter { scheduledOnDay(it.frequency, now) }
            .forEach { med ->
                scheduleForToday(med)
                // Snooze revival runs after today's slots are scheduled, once for each medication
                // that is due today.
                reviveSnoozes(med)
            }
    }

    /**
     * Brings live snoozed reminders of [med] back to PENDING and re-arms them. Whether a snooze
     * is still live (including whether the medication was already taken today) is decided by
     * [MedicationReminderRevival.isLiveSnooze].
     */
    private fun reviveSnoozes(med: Medication) = runBlocking {
        val db = NareaDatabase.get(context)
        val now = System.currentTimeMillis()
        // The taken check is read once per medication and shared by every snooze test below.
        val takenToday = db.healthDao().getTakenMedicationIds(java.time.LocalDate.now()).contains(med.id)
        db.triggerCandidateDao()
            .findAllBySourceReference(TriggerSourceType.MEDICATION, med.id.toString())
            .filter {
                MedicationReminderRevival.isLiveSnooze(it.id, it.status, it.scheduledAt, now, takenToday)
            }
            .forEach { snooze ->
                val revived = snooze.copy(status = TriggerStatus.PENDING)
                // The stored row is set to PENDING before the same revived copy is re-armed.
                db.triggerCandidateDao().upsert(revived)
                com.pritevo.app.proactive.TriggerScheduler(context).schedule(revived)
            }
    }

    private fun scheduleForToday(med: Medication) {
        val now = java.time.LocalDateTime.now()
        val slots = MedicationSchedule.slotsFor(med.timeOfDay)
        // Host-authored question text, with the default template when the resource lookup fails.
        val questionTemplate = runCatching {
            HostStrings.get(
                context,
                com.pritevo.app.R.string.medication_reminder_question,
            )
        }.getOrElse {
            MedicationTriggerSource.defaultQuestionTemplate()
        }
        slots.forEach { dose ->
            val doseAt = LocalDateTime.of(LocalDate.now(), dose)
            // A dose exactly at the current minute counts as passed; only strictly later times are
            // scheduled.
            if (!doseAt.isAfter(now)) return@forEach // dose already passed today
            // For example, an 08:00 dose on today's date is converted in the system zone to epoch
            // millis. That value and the medication id together identify the candidate below.
            val scheduledAt = doseAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // An already-taken dose slot is not reminded again.
            val covered = runBlocking {
                MedicationCoverage.isCovered(context, med.id, scheduledAt)
            }
            if (covered) return@forEach
            runBlocking {
                val dao = NareaDatabase.get(context).triggerCandidateDao()
                val existing = dao.findBySource(
                    TriggerSourceType.MEDICATION,
                    med.id.toString(),
                    scheduledAt,
                )
                // A missing slot gets a new candidate, a revivable status is reset to PENDING, and
                // any other status is kept unchanged.
                val revived = if (existing == null) {
                    MedicationTriggerSource.candidateFor(
                        med = med,
                        scheduledAt = scheduledAt,
                        questionTemplate = questionTemplate,
                    )
                } else if (com.pritevo.app.medication.MedicationReminderRevival.needsRevival(existing.status)) {
                    existing.copy(status = com.pritevo.app.proactive.TriggerStatus.PENDING)
                } else {
                    existing
                }
                // Refresh the texts of not-yet-delivered slots to the current wording;
                // delivered candidates keep their shown text.
                val desired = if (revived.status == com.pritevo.app.proactive.TriggerStatus.DELIVERED) {
                    revived
                } else {
                    MedicationTriggerSource.withTexts(
                        revived,
                        med,
                        questionTemplate = questionTemplate,
                    )
                }
                // Writing only new or changed candidates means rerunning the method leaves
                // unchanged rows alone, while the alarm is still re-armed every time.
                if (existing == null || desired != existing) dao.upsert(desired)
                TriggerScheduler(context).schedule(desired)
            }
        }
    }

    /** Cancels all reminders of one medication and expires those not yet delivered. */
    fun cancelMedicationReminder(medicationId: Int) {
        runBlocking {
            val db = NareaDatabase.get(context)
            val candidates = db.triggerCandidateDao().findAllBySourceReference(
                TriggerSourceType.MEDICATION, medicationId.toString(),
            )
            val scheduler = TriggerScheduler(context)
            for (c in candidates) {
                // The scheduled alarm is cancelled for every candidate, delivered or not.
                scheduler.cancel(c)
                // Delivered candidates keep their status; only the others become EXPIRED and lose
                // their notification.
                if (c.status != com.pritevo.app.proactive.TriggerStatus.DELIVERED) {
                    db.triggerCandidateDao().upsert(c.copy(status = com.pritevo.app.proactive.TriggerStatus.EXPIRED))
                    CheckNotification.cancel(context, c.id)
                }
            }
        }
    }
}
