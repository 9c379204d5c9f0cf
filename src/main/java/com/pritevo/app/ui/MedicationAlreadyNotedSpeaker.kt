package com.pritevo.app.ui

import com.pritevo.app.R

/** Says that the medication was already noted, then reloads the health data. */
internal class MedicationAlreadyNotedSpeaker(
    private val model: CompanionViewModel,
) {
    suspend operator fun invoke() {
        model.addAndSpeak(model.str(R.string.companion_medication_already_noted))
        // Health data reloads only after the spoken message has been added.
        model.loadHealthData()
    }
}
