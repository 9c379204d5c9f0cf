package com.pritevo.app.ui

/**
 * Publishes the observed wake rhythm; failures are ignored.
 */
internal class MorningWakeRhythmPublisher(
    private val scheduler: com.pritevo.app.wellness.MorningWakeScheduler,
) {
    /**
     * The result is discarded, so callers get Unit whether publishing succeeded or threw.
     */
    suspend operator fun invoke() = runCatching {
        scheduler.publishObservedRhythm()
    }.let { Unit }
}
