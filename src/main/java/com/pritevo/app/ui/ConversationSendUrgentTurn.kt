package com.pritevo.app.ui

import com.pritevo.app.companion.CompanionReply

/**
 * Each call has its own runCatching, so a wellbeing failure never stops the medication step.
 */
internal suspend fun sendUrgentTurn(
    model: CompanionViewModel,
    reply: CompanionReply,
    unconfirmedUrgentTurn: Boolean
) {
    // Wellbeing concern handling; failures are swallowed.
    runCatching {
        model.handleWellbeingConcern(reply)
    }
    // Spoken medication intake is only handled when the turn is not an unconfirmed urgent turn.
    if (!unconfirmedUrgentTurn) {
        runCatching {
            model.handleSpokenMedicationIntake(reply)
        }
    }
}
