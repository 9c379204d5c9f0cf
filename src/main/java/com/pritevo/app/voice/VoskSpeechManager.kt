/*
 * Runs single-utterance Vosk recognition on the device. The constructor starts unpacking the
 * bundled model asynchronously, and startListening builds a fresh 16 kHz Recognizer and
 * SpeechService for each request. Vosk callbacks pass their JSON hypothesis through emit, which
 * hands at most one non-empty transcript per session to the current sink, and then tear the
 * session down. onListeningChanged reports when listening starts and ends, and onFailure carries
 * user-facing messages. shutdown also releases the model, after which startListening reports
 * failure.
 */
package com.pritevo.app.voice

import android.content.Context
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.StorageService

/**
 * Offline speech recognition with Vosk: the model is unpacked from the app's
 * assets and recognition runs on-device.
 */
class VoskSpeechManager(
    context: Context,
    private val onListeningChanged: (Boolean) -> Unit = {},
    private val onFailure: (String) -> Unit = {},
) : RecognitionListener {

    private var model: Model? = null
    private var speechService: SpeechService? = null
    private var recognizer: Recognizer? = null
    private var sink: ((String) -> Unit)? = null
    // Blocks a second delivery, since onResult and onFinalResult both call emit; startListening
    // resets it for each session.
    private var delivered = false

    /** Whether the model has finished unpacking and is ready to listen. */
    @Volatile
    var ready = false
        private set

    init {
        StorageService.unpack(
            context, "model", "vosk-model",
            { unpacked ->
                model = unpacked
                // Set only together with model, so startListening can tell a model that is still
                // unpacking from one that shutdown released.
                ready = true
            },
            { _ -> onFailure("De stem kon niet worden geladen.") },
        )
    }

    /** Listens for one utterance and delivers the final transcript. */
    fun startListening(onTranscript: (String) -> Unit) {
        val loaded = model
        if (loaded == null) {
            onFailure(if (!ready) "Even geduld, Narea start nog op…" else "De stem is niet beschikbaar.")
            return
        }
        // Ends any earlier session first, so only one SpeechService and Recognizer are alive at a
        // time.
        stopInternal()
        sink = onTranscript
        delivered = false
        try {
            // The same 16000 Hz rate is passed to both the Recognizer and the SpeechService.
            val recognizer = Recognizer(loaded, 16000.0f)
            this.recognizer = recognizer
            speechService = SpeechService(recognizer, 16000.0f)
            speechService?.startListening(this)
            onListeningChanged(true)
        } catch (t: Throwable) {
            onListeningChanged(false)
            onFailure("De microfoon kon niet starten.")
        }
    }

    fun stop() {
        stopInternal()
        onListeningChanged(false)
    }

    // Releases the session without notifying onListeningChanged; callers report the state
    // themselves. The service is stopped before the recognizer it reads from is closed.
    private fun stopInternal() {
        speechService?.stop()
        speechService?.shutdown()
        speechService = null
        recognizer?.close()
        recognizer = null
    }

    fun shutdown() {
        stopInternal()
        model?.close()
        model = null
    }

    override fun onResult(hypothesis: String?) {
        // Emits first so the transcript is delivered before the session's service and recognizer
        // are released.
        emit(hypothesis)
        onListeningChanged(false)
        stopInternal()
    }

    override fun onFinalResult(hypothesis: String?) {
        emit(hypothesis)
        onListeningChanged(false)
        stopInternal()
    }

    override fun onPartialResult(hypothesis: String?) = Unit

    override fun onError(exception: Exception?) {
        onListeningChanged(false)
        stopInternal()
        onFailure("Er ging iets mis met de microfoon.")
    }

    override fun onTimeout() {
        onListeningChanged(false)
        stopInternal()
    }

    private fun emit(json: String?) {
        // Reads the "text" field of Vosk's result JSON; null, malformed or blank input gives an
        // empty string, and nothing is delivered.
        val text = runCatching { JSONObject(json ?: "{}").optString("text", "") }
            .getOrDefault("")
            .trim()
        if (text.isNotEmpty() && !delivered) {
            delivered = true
            sink?.invoke(text)
        }
    }
}
