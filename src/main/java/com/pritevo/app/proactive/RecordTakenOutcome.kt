package com.pritevo.app.proactive

import androidx.compose.runtime.MutableState

/**
 * Legt de uitkomst van de registratie vast, tenzij er al een uitkomst staat: gelukt wordt
 * [TakenOutcome.NOTED], mislukt wordt [TakenOutcome.FAILED].
 */
internal suspend fun recordTakenOutcome(
    takenOutcome: MutableState<TakenOutcome?>,
    recorded: Boolean,
) {
    // The first outcome wins. A later success or failure leaves it unchanged.
    if (takenOutcome.value == null) {
        takenOutcome.value = if (recorded) TakenOutcome.NOTED else TakenOutcome.FAILED
    }
}
