package com.pritevo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.pritevo.app.voice.EnrollmentSession
import kotlinx.coroutines.Job

/** Annuleert de inschrijf-Job en stopt de sessie als het composable uit de boom gaat. */
class EnrollmentDisposable(
    private val job: Job,
    private val session: EnrollmentSession,
) : DisposableEffectResult {
    override fun dispose() {
        job.cancel()
        // session.stop() is not wrapped, so any exception it throws escapes dispose().
        session.stop()
    }
}
