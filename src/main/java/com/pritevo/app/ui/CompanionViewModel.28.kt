package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.medication.IntakeResult
import com.pritevo.app.medication.MedicationTakenRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    internal val ctx: Application = application

    // Volgt de openstaande inname (ongedaan-maken-venster); wordt één keer gestart en blijft lopen.
    private var intakePendingWatch: Job? = null

    /**
     * Tik op "ingenomen" op de medicijnkaart: opent eerst een ongedaan-maken-venster. Pas als dat
     * verloopt zonder ongedaan maken wordt de inname echt vastgelegd.
     */
    fun requestMedicationTaken(dose: DoseKey) {
        // The watcher is started only on the first tap, so repeated taps never stack a second
        // collector.
        if (intakePendingWatch == null) {
            intakePendingWatch = viewModelScope.launch {
                intakeUndo.pending.collect { _intakePending.value = it }
            }
        }
        val started = intakeUndo.start(
            dose,
            onCommit = { recorded ->
                if (recorded) {
                    // The intake is only written when the window closes with recorded true.
                    viewModelScope.launch { commitMedicationTaken(dose) }
                }
            },
            onUndo = {
                viewModelScope.launch { onMedicationIntakeUndone() }
            },
        )
        // A refused window logs nothing.
        if (!started) return
        // Logging failures are swallowed so they cannot break the tap.
        runCatching {
            DecisionLog.record(
                ctx,
                "medicijnkaart: inname getikt (${dose.slotTime}), venster ongedaan maken open",
            )
        }
    }

    fun undoMedicationTaken(dose: DoseKey) {
        if (!intakeUndo.undo(dose)) return
        runCatching {
            DecisionLog.record(ctx, "medicijnkaart: inname ongedaan gemaakt, niets vastgelegd")
        }
    }

    /**
     * Legt een inname vast. Met [triggerScheduledAt] wordt de specifieke dosis van die herinnering
     * vastgelegd; lukt het niet die dosis te bepalen, dan valt het terug op een gewone inname.
     */
    fun markMedicationTaken(medicationId: Int, triggerScheduledAt: Long? = null) {
        viewModelScope.launch {
            val db = NareaDatabase.get(ctx)
            if (triggerScheduledAt != null) {
                // A failed lookup counts as an unknown time of day, so the dose cannot be resolved
                // and the plain record below runs instead.
                val timeOfDay = runCatching {
                    db.healthDao().getMedicationById(medicationId)?.timeOfDay
                }.getOrNull()
                val dose = timeOfDay?.let {
                    DoseKey.ofTrigger(medicationId.toString(), it, triggerScheduledAt)
                }
                if (dose != null) {
                    val result = MedicationTakenRecorder.recordDose(
                        ctx,
                        medicationId,
                        slot = dose.slot,
                        date = dose.date,
                    )
                    if (result is IntakeResult.Recorded) {
                        showMedicationRecorded(result.medication)
                    } else if (result is IntakeResult.AlreadyRecorded) {
                        addAndSpeak(str(R.string.companion_medication_already_noted))
                    }
                    // Returning here keeps the plain record below from logging the same intake a
                    // second time, even when the result is neither Recorded nor AlreadyRecorded.
                    return@launch
                }
            }
            // A null result shows nothing.
            val med = MedicationTakenRecorder.record(ctx, medicationId) ?: return@launch
            showMedicationRecorded(med)
        }
    }

    private companion object
}
