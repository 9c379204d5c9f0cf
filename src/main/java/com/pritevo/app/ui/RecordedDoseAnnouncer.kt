package com.pritevo.app.ui

import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.medication.DoseKey

/** Loads the medication for a dose and shows it as recorded. A failed or empty lookup
 *  shows nothing. */
internal class RecordedDoseAnnouncer(
    private val model: CompanionViewModel,
    private val dose: DoseKey,
) {
    suspend operator fun invoke() {
        // A thrown lookup and a missing medication both end as null, and nothing is shown.
        val medication = runCatching {
            NareaDatabase.get(model.ctx).healthDao().getMedicationById(dose.medicationId)
        }.getOrNull()
        if (medication != null) model.showMedicationRecorded(medication)
    }
}
