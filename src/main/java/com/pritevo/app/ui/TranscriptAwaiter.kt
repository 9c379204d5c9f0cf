package com.pritevo.app.ui

import kotlinx.coroutines.CompletableDeferred

/** Waits for the transcript and returns it. */
internal class TranscriptAwaiter(
    private val transcript: CompletableDeferred<String>,
) {
    /**
     * Suspends until completed and rethrows if the deferred completed exceptionally.
     */
    suspend operator fun invoke(): String = transcript.await()
}
