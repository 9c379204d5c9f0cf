package com.pritevo.app.family.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import kotlinx.coroutines.launch

// This file shows part of the FamilyViewModel class. This part covers loading, adding,
// updating and deleting medications, and loading today's taken entries and the history.
// Members of the class used here, declared in other parts:
//   fun str(id: Int, vararg args: Any): String
//   fun getApi(): FamilyApi
//   fun personalId(): String
//   private fun setMedications(list: List<MedicationDto>)
//   fun setMedicationStatus(s: String)
//   private fun setTakenToday(list: List<MedicationTakenEntry>)
//   private fun setMedicationHistory(list: List<MedicationHistoryDayDto>)
class FamilyViewModel(application: Application) : AndroidViewModel(application) {
    private companion object{

    }
    /**
     * This is the application context, so holding it here does not keep an activity alive.
     */
    private val ctx = getApplication<Application>()

    // Las respuestas se descartan si el hogar activo cambió mientras se cargaban.
    fun loadMedications() {
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        // personalId() is read before launching so the reply can be checked against the wall
        // active when it arrives. A reply for another wall is dropped, and any failure is
        // swallowed, leaving the current list untouched.
        viewModelScope.launch {
            runCatching { getApi().medications(wallId).medications }
                .onSuccess { if (personalId() == wallId) setMedications(it) }
        }
    }

    /** Añade un medicamento al hogar activo. endDate null = indefinido. */
    fun addMedication(
        name: String, dosage: String, timeOfDay: String, frequency: String,
        instructions: String, color: String,
        startDate: Long, endDate: Long?,
        onDone: (Boolean) -> Unit,
    ) {
        // With no active household this returns without ever calling onDone.
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            runCatching {
                getApi().addMedication(wallId, name, dosage, timeOfDay, frequency, instructions, color, startDate, endDate)
            }
                .onSuccess {
                    // Reloads only if the same wall is still active, but onDone(true) reports the
                    // server success either way.
                    if (personalId() == wallId) loadMedications()
                    onDone(true)
                }
                .onFailure { onDone(false) }
        }
    }

    /** Edita un medicamento existente. */
    fun updateMedication(
        medicationId: Int, name: String, dosage: String, timeOfDay: String, frequency: String,
        instructions: String, color: String,
        startDate: Long, endDate: Long?,
        onDone: (Boolean) -> Unit,
    ) {
        // As in addMedication, onDone is not called when there is no active household.
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            runCatching {
                getApi().updateMedication(wallId, medicationId, name, dosage, timeOfDay, frequency, instructions, color, startDate, endDate)
            }
                .onSuccess {
                    if (personalId() == wallId) loadMedications()
                    onDone(true)
                }
                .onFailure { onDone(false) }
        }
    }

    fun deleteMedication(medicationId: Int) {
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            // On success the status text is set and the list reloaded for whichever wall is active
            // at that moment.
            runCatching { getApi().deleteMedication(wallId, medicationId) }
                .onSuccess {
                    setMedicationStatus(str(R.string.familyvm_medication_delete_success))
                    loadMedications()
                }
                .onFailure { setMedicationStatus(str(R.string.familyvm_medication_delete_error)) }
        }
    }

    // — Marcar como tomado (hoy) ——————————————————————————————————————————

    /** Carga las tomas de hoy del hogar activo. */
    fun loadTakenToday() {
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            // A late reply for a previous wall is ignored, and errors leave today's entries
            // unchanged.
            runCatching { getApi().medicationsTakenToday(wallId).taken }
                .onSuccess { if (personalId() == wallId) setTakenToday(it) }
        }
    }

    /** Historial de tomas del hogar activo. */
    fun loadMedicationHistory() {
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            // Same guard as the other loads, applied to the history days.
            runCatching { getApi().medicationHistory(wallId).days }
                .onSuccess { if (personalId() == wallId) setMedicationHistory(it) }
        }
    }

}
