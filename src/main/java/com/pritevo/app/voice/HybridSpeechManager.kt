package com.pritevo.app.voice

/**
 * Hybrid speech recognition manager that chooses the engine:
 * - Online: cloud recognition
 * - Offline: local Vosk
 *
 * Switches based on network connectivity.
 */
class HybridSpeechManager(
    private val cloud: CloudSpeechManager,
    private val local: Lazy<VoskSpeechManager>, // Lazy-loaded to save memory
    private val isOnline: () -> Boolean
) {
    private var usingCloud: Boolean? = null

    fun startListening(
        silenceMs: Long? = null,
        onAudioCaptured: (ShortArray) -> Unit = {},
        noSpeechMs: Long? = null,
        onTranscript: (String) -> Unit
    ) {
        // Gedeelde normalize op élk transcript — ongeacht welke engine (cloud/offline) het
        // leverde.
        val normalized: (String) -> Unit = { onTranscript(TranscriptNormalizer.normalize(it)) }
        // The engine is picked once per call. A connectivity change during a recording does not
        // move it to the other engine.
        usingCloud = isOnline()
        if (usingCloud == true) {
            cloud.startListening(silenceMs, onAudioCaptured, noSpeechMs, normalized)
        } else {
            // Offline = Vosk: silenceMs, noSpeechMs en onAudioCaptured worden niet doorgegeven.
            local.value.startListening(normalized)
        }
    }

    /** Bij de laatst gekozen engine cloud volgt dit [CloudSpeechManager.isRecording]; offline altijd `true`. */
    fun isRecording(): Boolean = if (usingCloud ?: isOnline()) cloud.isRecording else true

    fun stop() {
        cloud.stop()
        // Checking isInitialized first avoids loading Vosk only to stop it when it was never used.
        if (local.isInitialized()) {
            local.value.stop()
        }
    }

    /**
     * Harde reset: reset de cloud-recorder en stop de lokale (Vosk) als die
     * geïnitialiseerd is.
     */
    fun forceReset() {
        cloud.forceReset()
        if (local.isInitialized()) {
            local.value.stop()
        }
    }

    /**
     * Only the local engine is shut down here. The cloud manager is left as it is.
     */
    fun shutdown() {
        if (local.isInitialized()) {
            local.value.shutdown()
        }
    }
}
