package com.pritevo.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.pritevo.app.locale.HostLanguage
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The on-device voice: wraps Android's [TextToSpeech]. [warmup] is an engine created earlier (at
 * app start) and taken over as it is; otherwise one is created here and is ready once its init
 * listener reports success. Lines go out on [streamUsage] (see [SpeechStreams]) in the host's
 * language; [onDone] runs after each line has been spoken.
 */
class TextToSpeechManager(
    context: Context,
    warmup: TextToSpeech? = null,
    private val streamUsage: Int = AudioAttributes.USAGE_MEDIA,
    private val onDone: (() -> Unit)? = null,
) {
    /** True once the engine can speak. */
    @Volatile
    var isReady: Boolean = warmup != null
        private set

    /** A borrowed warmup engine is stopped but left running on [shutdown]; it is the app's. */
    private val owned = warmup == null

    private val tts: TextToSpeech = warmup ?: TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            isReady = true
            applySettings()
        }
    }

    /** The line being spoken and the caller waiting for it. */
    @Volatile private var pendingId: String? = null
    @Volatile private var pending: CancellableContinuation<Unit>? = null

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) = finished(utteranceId)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = finished(utteranceId)
            override fun onStop(utteranceId: String?, interrupted: Boolean) = finished(utteranceId)
        })
        if (warmup != null) applySettings()
    }

    private fun applySettings() {
        runCatching {
            tts.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(streamUsage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            tts.setLanguage(Locale.forLanguageTag(HostLanguage.current))
        }
    }

    private fun finished(utteranceId: String?) {
        if (utteranceId == null || utteranceId != pendingId) return
        val cont = pending
        pendingId = null
        pending = null
        if (cont != null && cont.isActive) cont.resume(Unit) { _, _, _ -> }
        onDone?.invoke()
    }

    /**
     * Speaks [text] and returns once it has been spoken, stopped or has failed. A line the engine
     * refuses (not ready, shut down) returns at once.
     */
    suspend fun speak(text: String) {
        if (text.isBlank()) return
        val id = UUID.randomUUID().toString()
        suspendCancellableCoroutine { cont ->
            val previous = pending
            pendingId = id
            pending = cont
            if (previous != null && previous.isActive) previous.resume(Unit) { _, _, _ -> }
            cont.invokeOnCancellation { runCatching { tts.stop() } }
            val result = runCatching { tts.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), id) }
                .getOrDefault(TextToSpeech.ERROR)
            if (result != TextToSpeech.SUCCESS && pendingId == id) {
                pendingId = null
                pending = null
                if (cont.isActive) cont.resume(Unit) { _, _, _ -> }
            }
        }
    }

    /** Waits up to [timeoutMs] for the engine to become ready, then speaks [text]. */
    suspend fun speakWhenReady(text: String, timeoutMs: Long = 3_000L) {
        var waited = 0L
        while (!isReady && waited < timeoutMs) {
            delay(100)
            waited += 100
        }
        speak(text)
    }

    /** Stops the current line; a caller waiting in [speak] returns. */
    fun stop() {
        runCatching { tts.stop() }
        val cont = pending
        pendingId = null
        pending = null
        if (cont != null && cont.isActive) cont.resume(Unit) { _, _, _ -> }
    }

    /** Stops speaking and releases the engine (unless it is the borrowed warmup engine). */
    fun shutdown() {
        stop()
        isReady = false
        if (owned) runCatching { tts.shutdown() }
    }
}
