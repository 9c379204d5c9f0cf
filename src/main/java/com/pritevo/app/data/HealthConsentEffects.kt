/*
 * Applies the device-side effects of a consent answer, then syncs the consent with the server. A
 * NO clears health ladders, stops the active step counter and cancels the reminder of each active
 * medication; any other answer reschedules medications and syncs the journal.
 */
package com.pritevo.app.data

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.health.StepsCounter
import com.pritevo.app.medication.MedicationScheduler
import com.pritevo.app.medication.syncAndScheduleMedications
import com.pritevo.app.memory.JournalSyncWorker
import com.pritevo.app.proactive.LadderConsentGate

/** Réconcilie côté appareil prise en compte + monitoring quand le consentement change. */
object HealthConsentEffects {
  suspend fun afterAnswer(context: Context, answer: HealthConsentPolicy.Answer) {
    when (answer) {
      HealthConsentPolicy.Answer.NO -> {
        runCatching { LadderConsentGate.clearHealthLadders(context) }
        runCatching { StepsCounter.active?.stop() }
        // Each step is wrapped on its own, so one failure skips neither the others nor the final
        // server sync.
        runCatching {
          val scheduler = MedicationScheduler(context)
          val dao = NareaDatabase.get(context).healthDao()
          dao.getActiveMedications().forEach { med -> scheduler.cancelMedicationReminder(med.id) }
        }
      }
      else -> {
        runCatching { syncAndScheduleMedications(context) }
        runCatching { JournalSyncWorker.syncNow(context) }
      }
    }
    HealthConsent.syncWithServer(context)
  }
}
