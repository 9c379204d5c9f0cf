package com.pritevo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.pritevo.app.voice.CloudTtsManager
import kotlinx.coroutines.Job

/** Annuleert de onboarding-spraak-Job en stopt de TTS als het composable uit de boom gaat. */
class OnboardingSpeechDisposable(
    private val job: Job,
    private val disposableEffectScope: DisposableEffectScope,
    private val tts: CloudTtsManager,
) : DisposableEffectResult {
    override fun dispose() {
        job.cancel()
        // The job is cancelled first; an exception from stop() is caught so it cannot escape
        // dispose().
        disposableEffectScope.runCatching {
        tts.stop()
        }
    }
}
