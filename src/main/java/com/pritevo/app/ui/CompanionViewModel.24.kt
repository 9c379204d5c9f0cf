package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.medication.DoseCardItem
import com.pritevo.app.medication.DoseCards
import com.pritevo.app.medication.IntakeLog
import com.pritevo.app.medication.Medication
import com.pritevo.app.medication.MedicationSchedule
import com.pritevo.app.medication.MedicationStartTimes
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx = application

    private var congratsDismissJob: Job? = null
    private var congratulationsShownToday = false

    private companion object

    // ========== MEDICATION & ADHERENCE ==========

    fun loadHealthData() {
        viewModelScope.launch {
            val db = NareaDatabase.get(ctx)
            try {
                val today = LocalDate.now()

                // Active medications are only read with the user's health consent.
                val allActive = if (HealthConsent.allowsHealth(ctx)) {
                    db.healthDao().getActiveMedications()
                } else emptyList()
                // Without health consent allActive is empty, so every list below stays empty and
                // exhausted is false, whatever takenIds holds.
                val takenIds = db.healthDao().getTakenMedicationIds(today).toSet()
                val now = LocalDateTime.now()
                fun startAt(m: Medication) =
                    MedicationStartTimes.startAt(ctx, m.id)

                // Medications due today; feeds both the medication lists and the dose cards.
                val slotMeds = allActive.filter {
                    MedicationSchedule.isDueToday(it.timeOfDay, now, startAt(it))
                }
                // Logs without a takenTime are dropped here, so openDoses and allBegunTaken never
                // see them.
                val logsByMed = mutableMapOf<Int, List<IntakeLog>>()
                for (m in slotMeds) {
                    logsByMed[m.id] = db.healthDao().getTakenLogs(m.id, today)
                        .mapNotNull { lg -> lg.takenTime?.let { IntakeLog(lg.scheduledTime, it) } }
                }
                // Built from the same slotMeds as logsByMed, so every card has a log list,
                // possibly empty.
                val cards = slotMeds.map { DoseCards.Med(it.id, it.timeOfDay, startAt(it)) }
                val open = DoseCards.openDoses(cards, logsByMed, now)
                val medById = slotMeds.associateBy { it.id }
                // Open doses whose medication is not in slotMeds are dropped by mapNotNull.
                setTodaysDoses(open.mapNotNull { k -> medById[k.medicationId]?.let { DoseCardItem(k, it) } })

                // Slot meds with a still open (e.g. skipped) dose appear in the
                // pending list; only fully closed doses count as taken.
                val openIds = open.map { it.medicationId }.toSet()
                setTodaysMedications(slotMeds.filter { it.id in openIds })
                // A medication with no open dose and no taken entry for today lands in neither
                // list.
                setTakenMedications(slotMeds.filter { it.id !in openIds && it.id in takenIds })

                val adherence = db.healthDao().getDailyAdherence(today)
                // A day with no adherence row shows as 0 percent.
                setAdherencePercentage(adherence?.percentage ?: 0)

                setTodaysSteps(db.healthDao().getDailySteps(today))

                // Congratulations only once every medication scheduled for today is taken.
                val allTodaysIds = db.healthDao().getTakenMedicationIds(today).toSet()

                // Only medications with a recognized time slot and at least one slot today
                // count; a scheduled med never taken still prevents the celebration.
                val allTakenForToday = allActive.filter { med ->
                    med.timeOfDay.split(",")
                        .map { it.trim() }
                        .any { TimeSlot.forTimeOfDay(it) != null } &&
                        MedicationSchedule.slotsToday(med.timeOfDay, today, startAt(med)).isNotEmpty()
                }
                // Re-derived from the database on each refresh, so adding a medication flips
                // this false and re-enables the congratulatory animation.
                val exhausted = allTakenForToday.isNotEmpty() &&
                    allTakenForToday.all { it.id in allTodaysIds } &&
                    DoseCards.allBegunTaken(cards, logsByMed, now)
                // The flag lives only in this view model instance, so a new instance can show the
                // celebration again the same day; it resets only when a refresh finds the day no
                // longer exhausted.
                if (exhausted && !congratulationsShownToday) {
                    congratulationsShownToday = true
                    setShowCongratulations(true)
                    // Track the Job so a re-fired congrats event cannot leave two armed
                    // dismiss timers.
                    congratsDismissJob?.cancel()
                    // Launched in viewModelScope, so a pending dismiss timer is cancelled along
                    // with the view model.
                    congratsDismissJob = viewModelScope.launch {
                        dismissCongratulationsLater(this@CompanionViewModel)
                    }
                } else if (!exhausted) {
                    // No longer exhausted (e.g. a new medication was added): re-arm so the
                    // undone medication can trigger the celebration when it is finally taken.
                    congratulationsShownToday = false
                }
            } catch (e: Exception) {
                // Keep current data
            }
        }
    }

    /**
     * Checks for pending proactive interactions that were deferred.
     */
    fun checkPendingProactiveInteractions() {
        viewModelScope.launch {
            checkPendingProactiveInteractionsAsync()
        }
    }
}
