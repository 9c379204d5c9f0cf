/*
 * Runs both reply handlers separately, so a failure in the first still lets the second run.
 */
package com.pritevo.app.ui

import com.pritevo.app.companion.CompanionReply

internal suspend fun CompanionViewModel.handleWellbeingAndMedication(reply: CompanionReply) {
    runCatching { handleWellbeingConcern(reply) }
    runCatching { handleSpokenMedicationIntake(reply) }
}
