package com.pritevo.app.family.ui

import com.pritevo.app.R
import com.pritevo.app.family.net.AddMedicationBody

/** Ajoute un médicament au foyer indiqué. */
private class AddMedicationBlock(
    private val name: String,
    private val dosage: String,
    private val timeOfDay: String,
    private val frequency: String,
    private val instructions: String,
    private val color: String,
    private val startDate: Long,
    private val endDate: Long?,
    private val model: FamilyViewModel,
    private val householdId: String,
    private val onDone: (Boolean) -> Unit,
) {
    suspend fun run() {
        val body = AddMedicationBody(
            name,
            dosage,
            timeOfDay,
            frequency,
            instructions,
            color,
            startDate,
            endDate
        )
        // Only the API call is inside runCatching; on failure, the status changes to the error
        // message and onDone(false) is called.
        runCatching { model.api.addMedication(householdId, body) }
            .onSuccess {
                model.medicationStatus = model.str(R.string.familyvm_medication_add_success)
                // Reload before onDone(true) so the list holds the new medication when the caller
                // resumes.
                model.loadMedications()
                onDone(true)
            }
            .onFailure {
                // On failure, the medication list is not reloaded.
                model.medicationStatus = model.str(R.string.familyvm_medication_add_error)
                onDone(false)
            }
    }
}
