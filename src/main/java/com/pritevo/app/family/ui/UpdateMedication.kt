package com.pritevo.app.family.ui

/** Actualiza el plan: guarda, recarga la lista y avisa el resultado. */
suspend fun updateMedication(
    model: FamilyViewModel,
    name: String, dosage: String, timeOfDay: String,
    frequency: String, instructions: String, color: String,
    startDate: Long, endDate: Long?,
    householdId: String, medicationId: Int, onDone: (Boolean) -> Unit
) {
    // endDate may be null, meaning no end date. All fields are passed through unchanged.
    val body = com.pritevo.app.family.net.AddMedicationBody(
        name = name, dosage = dosage, timeOfDay = timeOfDay, frequency = frequency,
        instructions = instructions, color = color, startDate = startDate, endDate = endDate
    )
    // Only the API call is guarded, so onDone gets true or false, never both.
    runCatching { model.api.updateMedication(householdId, medicationId, body) }
        .onSuccess {
            model.setMedicationStatus(model.str(com.pritevo.app.R.string.familyvm_medication_update_success))
            // The list reloads only after a successful update. On failure it keeps its current
            // entries.
            model.loadMedications()
            onDone(true)
        }
        .onFailure {
            // No reload on failure, so the shown plan stays as it was before the attempt.
            model.setMedicationStatus(model.str(com.pritevo.app.R.string.familyvm_medication_update_error))
            onDone(false)
        }
}
