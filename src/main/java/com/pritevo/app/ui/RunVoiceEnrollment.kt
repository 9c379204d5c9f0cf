package com.pritevo.app.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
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
    // CancellationException is rethrown, so onDone does not run after cancellation; other
    // failures are dropped so that onDone still runs.
    runCatching {
        session.run(
            { ui.value = it },
            { level.value = it },
        )
    }.onFailure { if (it is CancellationException) throw it }
    onDone()
}
