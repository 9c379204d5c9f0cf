package com.pritevo.app.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.voice.EnrollmentSession

/**
 * Draai de spraak-inschrijving en roep daarna altijd [onDone] aan,
 * ook als de inschrijving mislukt.
 */
suspend fun runVoiceEnrollment(
    session: EnrollmentSession,
    ui: MutableState<EnrollmentSession.UiState>,
    level: MutableState<Float>,
    onDone: () -> Unit,
) {
    // runCatching also catches CancellationException, so onDone runs even after cancellation, and
    // failures are silently dropped.
    runCatching {
        session.run(
            { ui.value = it },
            { level.value = it },
        )
    }
    onDone()
}
