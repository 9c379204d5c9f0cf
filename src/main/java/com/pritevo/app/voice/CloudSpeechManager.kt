package com.pritevo.app.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.pritevo.app.R
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.data.Profile
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.locale.HostStrings
import com.pritevo.app.net.ApiConfig
import com.pritevo.app.net.AppInfoInterceptor
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * Push-to-talk speech-to-text against the hosted transcription backend.
 *
 * Flow:
 * - [startListening] kicks off a background worker that opens a
 *   `/companion/transcribe/stream` WebSocket and an [AudioRecord]
 *   (16 kHz LINEAR16). Audio chunks are pushed into the socket as they
 *   are recorded, so transcription starts while the user still speaks.
 * - When the recording ends (silence window, nobody speaking, the
 *   length cap or an explicit [stop]), the worker sends a `stop`
 *   control frame and waits (bounded by [STREAM_RESULT_TIMEOUT_S]) for
 *   the final `done` event.
 * - If the stream path gives no transcript and [SpeechEvidence.shouldBatch]
 *   allows it, the worker falls back to the one-shot
 *   `/companion/transcribe` POST with the full PCM buffer.
 *
 * A blank or missing result always reaches [onFailure].
 */
class CloudSpeechManager(
    private val onListeningChanged: (Boolean) -> Unit = {},
    private val onFailure: (reason: String) -> Unit = {},
    private val baseUrl: String = ApiConfig.BASE_URL,
    private val onLevel: (Float) -> Unit = {},
    /**
     * The host's enrolled voiceprint, used when [Profile.voiceprints]
     * yields none. Null and no stored prints → the check is skipped.
     */
    private val enrolledVoiceprint: FloatArray? = null,
    /** Embeds 16 kHz PCM into a voiceprint. Null → no verification. */
    private val voiceprintEncoder: VoiceprintEncoder? = null,
    /** Reports the voiceprint check: `true` (match) / `false` (mismatch). */
    private val onSpeakerVerified: (isHost: Boolean) -> Unit = {},
    /** The similarity behind [onSpeakerVerified]. */
    private val onSpeakerScore: (score: Float) -> Unit = {},
    /**
     * Whether a recording cut short by [stop] before enough audio
     * arrived is still reported through [onFailure].
     */
    private val reportInterruptionAsFailure: () -> Boolean = { true },
    /**
     * Whether anything the silence detector counted as speech arrived
     * before the recorder closed.
     */
    private val onSpeechHeard: (Boolean) -> Unit = {},
    /** The loudest RMS level this recording reached. */
    private val onMaxRms: (Double) -> Unit = {},
    /** The summarized evidence of the finished recording. */
    private val onRecordingStats: (RecordingStats) -> Unit = {},
    /**
     * Called when the recording looks silenced by the system (see
     * [MicSilenced]), so the caller can show a visible hint.
     */
    private val onMicSilenced: () -> Unit = {},
    /**
     * Application context for the per-host speech pace, the stored
     * voiceprints, the score log and localized strings. Optional:
     * without it the recorder uses the default silence window.
     */
    private val appContext: Context? = null,
    /** Where this recording came from, for the voiceprint score log. */
    private val scoreSource: String = "chat",
    /**
     * Whether to verify the speaker AFTER the recording closed, from
     * the collected speech, instead of during it.
     */
    private val lateVerify: Boolean = false,
    /**
     * Called when late verification had too little loud speech to
     * check the speaker.
     */
    private val onSpeakerUncheckable: () -> Unit = {},
) {
    /** True while the recorder is running. */
    @Volatile private var active: Boolean = false
    // This is set from the caller's thread by stop() and forceReset() and read by the recording
    // loop on the worker thread.
    @Volatile private var stopRequested: Boolean = false
    // The worker thread of the newest session; an older worker ends its recording once replaced.
    @Volatile private var worker: Thread? = null

    /**
     * What the streaming path returned, for the failure note. Never
     * shown to the user.
     */
    @Volatile private var streamNote: String = "-"

    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppInfoInterceptor)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Extra fields in stream events or batch responses are ignored instead of failing the decode.
    private val json: Json = Json { ignoreUnknownKeys = true }

    private val main: Handler = Handler(Looper.getMainLooper())

    val isRecording: Boolean get() = active

    /** Opens the mic + the streaming STT socket and starts recording. */
    fun startListening(
        silenceMs: Long? = null,
        /**
         * Receives the captured PCM (16-bit) before transcribing.
         * Called on the worker thread.
         */
        onAudioCaptured: (ShortArray) -> Unit = {},
        /**
         * How long to wait for speech to start before closing the
         * turn. Null waits 8 s.
         */
        noSpeechMs: Long? = null,
        onTranscript: (String) -> Unit,
    ) {
        // A second call while recording is ignored. The running turn keeps its callbacks.
        if (active) return
        active = true
        stopRequested = false
        android.util.Log.d(TAG, "startListening: beginning recording")
        onListeningChanged(true)
        // A new turn never carries a failure note over from the previous one.
        SpeechFailureNote.last = null
        streamNote = "-"

        Thread {
            android.util.Log.d(TAG, "worker: thread started")
            // Open the socket first so `record()` can feed it chunks as
            // they arrive. A null socket just means we record into the
            // buffer only.
            val streamOutcome = CompletableFuture<StreamOutcome>()
            val streamHypotheses = StreamHypotheses()
            // newWebSocket connects asynchronously. This only yields null when building the
            // request or socket throws, e.g. on a malformed URL. Connection errors arrive later
            // through onFailure.
            val ws: WebSocket? = runCatching {
                client.newWebSocket(
                    Request.Builder().url(streamingUrl(baseUrl)).build(),
                    streamListener(streamOutcome, streamHypotheses),
                )
            }.getOrNull()

            // How long the silence detector waits before ending the
            // turn: the caller's window, the host's stored pace, or 900 ms.
            val silenceWindowMs = silenceMs
                ?: appContext?.let { SpeechPaceStore.window(it) }
                ?: 900L
            val recordedAt = System.currentTimeMillis()
            val recorded = runCatching {
                record(ws, silenceWindowMs, noSpeechMs ?: 8000L)
            }
                .onFailure { e ->
                    android.util.Log.e(TAG, "worker: record() threw ${e.javaClass.simpleName}: ${e.message}", e)
                }
                .getOrNull()
            val pcm = recorded?.pcm
            // The recorder is closed here, so isRecording turns false before transcription
            // finishes. A new startListening can begin while this worker is still waiting on the
            // stream or batch upload.
            if (worker === Thread.currentThread()) active = false
            // A null pcm means record() threw, e.g. no input buffer size or a recorder that failed
            // to start.
            if (pcm == null) {
                android.util.Log.e(TAG, "worker: pcm is null — mic init failed")
                SpeechFailureNote.last = "microfoon startte niet"
                runCatching { ws?.cancel() }
                main.post {
                    onListeningChanged(false)
                    onFailure("De microfoon kon niet starten.")
                }
                return@Thread
            }
            android.util.Log.d(TAG, "worker: pcm collected, size=${pcm.size} bytes (${pcm.size / 2 / SAMPLE_RATE.toFloat()}s)")
            if (pcm.size < MIN_BYTES) {
                // A recording cut short by "Stop" is an interruption;
                // whether to report it is the caller's decision.
                val interrupted = stopRequested
                android.util.Log.w(TAG, "worker: pcm too small (${pcm.size} < $MIN_BYTES) — heard nothing${if (interrupted) " (onderbroken)" else ""}")
                SpeechFailureNote.last =
                    "te kort: ${pcm.size} bytes" + if (interrupted) ", onderbroken" else ""
                runCatching { ws?.cancel() }
                main.post {
                    onListeningChanged(false)
                    if (!interrupted || reportInterruptionAsFailure()) {
                        onFailure(notHeardLine())
                    }
                }
                return@Thread
            }
            // The captured PCM is little-endian 16-bit; unpack it for
            // the caller.
            val shortSamples = ShortArray(pcm.size / 2)
            // This unpacks in the same little-endian order record() used to pack the chunks.
            java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(shortSamples)
            onAudioCaptured(shortSamples)

            // Without a streamed transcript, [SpeechEvidence] decides
            // whether the batch upload is worth trying at all.
            var batchNote = "niet nodig"
            val (streamTranscript, streaming) =
                readStreamedTranscript(ws, streamOutcome, streamHypotheses)
            // A non-blank streamed transcript skips the batch upload entirely. The batch path is
            // only considered when streaming gave nothing.
            val transcript = streamTranscript ?: if (SpeechEvidence.shouldBatch(streaming)) {
                android.util.Log.w(TAG, "worker: streaming path unavailable, falling back to batch upload")
                val batch = runCatching { upload(pcm) }.getOrElse { e ->
                    android.util.Log.e(TAG, "worker: upload() threw ${e.javaClass.simpleName}: ${e.message}", e)
                    batchNote = "fout ${(e.message ?: e.javaClass.simpleName).take(40)}"
                    null
                }
                // A thrown upload leaves batch null, so the error note set above is kept.
                if (batch != null) batchNote = if (batch.isNotBlank()) "tekst" else "leeg"
                // An empty batch result still keeps whatever the
                // partial trail had.
                val picked = SpeechEvidence.pickFallback(batch, streamHypotheses.last)
                // The note marks that the text came from the last partial, not from the batch
                // result.
                if (picked != null && batch.isNullOrBlank()) batchNote += ", laatste partial gebruikt"
                picked
            } else {
                batchNote = "overgeslagen"
                null
            }
            // A failed turn records audio length and what each path
            // returned, so the failure note is a diagnosis on its own.
            if (transcript.isNullOrBlank()) {
                // Two bytes per sample: e.g. 96 000 bytes → 48 000 samples → 3.0 s.
                val seconds = pcm.size / 2 / SAMPLE_RATE.toFloat()
                SpeechFailureNote.last =
                    "audio ${String.format(Locale.ROOT, "%.1f", seconds)} s, stream=$streamNote, batch=$batchNote"
            }
            android.util.Log.d(TAG, "worker: transcript result='$transcript'")
            main.post {
                onListeningChanged(false)
                if (transcript.isNullOrBlank()) {
                    android.util.Log.w(TAG, "main: transcript blank or null — showing failure")
                    onFailure(notHeardLine())
                } else {
                    android.util.Log.d(TAG, "main: transcript='$transcript'")
                    // Learn this host's pace from every real answer.
                    appContext?.let { ctx ->
                        runCatching {
                            val widened = SpeechPaceStore.noteTranscript(ctx, transcript, recordedAt)
                            if (widened != silenceWindowMs) {
                                android.util.Log.i(TAG, "speech pace: window widened to $widened ms for this host")
                            }
                        }
                    }
                    onTranscript(transcript)
                }
            }
        }.also { worker = it }.start()
    }

    private fun notHeardLine(): String =
        appContext?.let { runCatching { HostStrings.get(it, R.string.speech_not_heard) }.getOrNull() }
            ?: "Ik hoor je niet. Tik op de spreekknop als je verder wilt."

    /**
     * Waits briefly for the terminal `done` event after sending the
     * `stop` control frame. Returns the transcript, or `null` if the
     * stream failed / closed without one / didn't answer inside
     * [STREAM_RESULT_TIMEOUT_S] — the caller decides whether to fall
     * back to the one-shot path.
     *
     * Always closes [ws] at the end (best-effort) so the socket never
     * outlives the worker.
     */
    private fun readStreamedTranscript(
        ws: WebSocket?,
        outcome: CompletableFuture<StreamOutcome>,
        hypotheses: StreamHypotheses,
    ): Pair<String?, SpeechEvidence.StreamResult> {
        if (ws == null) {
            streamNote = "geen verbinding"
            return null to SpeechEvidence.StreamResult.FAILED
        }
        // The outcome may already be complete, e.g. after a socket failure during recording, in
        // which case get returns at once.
        ws.send(STOP_FRAME)
        val result = runCatching {
            outcome.get(STREAM_RESULT_TIMEOUT_S, TimeUnit.SECONDS)
        }.onFailure { e ->
            android.util.Log.w(TAG, "worker: streaming result timed out or errored: ${e.javaClass.simpleName}")
        }.getOrNull()
        // 1000 is the normal-closure code. Closing an already failed socket is harmless inside
        // runCatching.
        runCatching { ws.close(1000, null) }
        streamNote = when (result) {
            is StreamOutcome.Done -> if (result.text.isNotBlank()) "tekst"
                else "leeg${if (hypotheses.seen) " na ${hypotheses.count} hypotheses" else ""}"
            is StreamOutcome.Failed -> "fout ${result.reason.take(40)}"
            null -> "geen antwoord binnen ${STREAM_RESULT_TIMEOUT_S} s"
        }
        // The returned transcript is trimmed and blank becomes null. classifyStream still sees the
        // raw text.
        return when (result) {
            is StreamOutcome.Done ->
                result.text.trim().ifBlank { null } to
                    SpeechEvidence.classifyStream(true, result.text, hypotheses.seen)
            is StreamOutcome.Failed -> {
                android.util.Log.w(TAG, "worker: streaming transcribe failed: ${result.reason}")
                null to SpeechEvidence.StreamResult.FAILED
            }
            null -> null to SpeechEvidence.StreamResult.FAILED
        }
    }

    private fun streamListener(
        outcome: CompletableFuture<StreamOutcome>,
        hypotheses: StreamHypotheses,
    ): WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            android.util.Log.d(TAG, "stream: connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // An unparseable message is logged and dropped without completing the outcome.
            val event = runCatching { json.decodeFromString(StreamEnvelope.serializer(), text) }
                .getOrElse { e ->
                    android.util.Log.w(TAG, "stream: unparseable message '${text.take(200)}'", e)
                    return
                }
            // The first terminal event completes [outcome]. A later `done` or `error` from the
            // same socket is ignored.
            when (event.type) {
                "partial", "final" -> {
                    // Not displayed: the newest non-blank hypothesis is
                    // only kept as a last-resort fallback if the
                    // terminal `done` never arrives or arrives empty.
                    hypotheses.count++
                    if (event.text.isNotBlank()) {
                        // Blank hypotheses are counted but never overwrite an earlier non-blank
                        // one.
                        hypotheses.last = event.text
                    }
                }
                // `done` carries the final transcript; `error` means no
                // usable transcript from this attempt.
                "done" -> outcome.complete(StreamOutcome.Done(event.text))
                "error" -> outcome.complete(StreamOutcome.Failed(event.message.ifBlank { "server_error" }))
                else -> Unit
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            android.util.Log.w(TAG, "stream: websocket failure", t)
            // This can fire after `done`. As in onClosed, the first completed outcome wins.
            outcome.complete(StreamOutcome.Failed(t.message ?: "websocket_failure"))
        }

        // CompletableFuture.complete is a no-op once the future holds a value. A close that
        // follows `done` or `error` therefore never replaces the earlier outcome; it only ends the
        // wait early when neither arrived.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Server closed without ever sending done/error — treat as
            // a failed attempt rather than waiting out the result timeout.
            outcome.complete(StreamOutcome.Failed("closed_without_result"))
        }
    }

    private fun streamingUrl(baseUrl: String): String {
        // Only the scheme changes: https → wss, http → ws. A base with neither scheme is left as
        // is.
        val wsBase = baseUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        return "$wsBase/companion/transcribe/stream?lang=${HostLanguage.current}"
    }

    // The loop notices the flag only after the current read returns, so up to one chunk more is
    // recorded.
    fun stop() {
        stopRequested = true
    }

    /**
     * Marks the current mic session as over regardless of what the
     * worker thread thinks, so a following [startListening] call is
     * allowed to proceed. The orphaned worker still stops and releases
     * its own recorder when it ends.
     */
    fun forceReset() {
        stopRequested = true
        active = false
    }

    // ----- recording ----------------------------------------------------

    private class Recorded(val pcm: ByteArray, val stats: RecordingStats)

    /** Running count and newest text of the streamed hypotheses. */
    private class StreamHypotheses {
        @Volatile var count = 0
        /** The newest non-blank partial/final text so far. */
        @Volatile var last: String? = null
        val seen: Boolean get() = count > 0
    }

    /** Result holder, filled by [streamListener]. */
    private sealed class StreamOutcome {
        data class Done(val text: String) : StreamOutcome()
        data class Failed(val reason: String) : StreamOutcome()
    }

    // Missing fields decode to "", so an event without text or message still parses.
    @kotlinx.serialization.Serializable
    private data class StreamEnvelope(
        val type: String = "",
        val text: String = "",
        val message: String = "",
    )

    @Serializable
    private data class TranscribeResponse(
        val spokenText: String = "",
    )

    private fun record(ws: WebSocket?, silenceMs: Long, noSpeechMs: Long = 8000L): Recorded {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        android.util.Log.d(TAG, "record: minBuf=$minBuf")
        /**
         * getMinBufferSize returns a negative error code when the format is unsupported or no
         * input exists.
         */
        if (minBuf <= 0) {
            throw IllegalStateException("no audio input available")
        }
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuf * 2,
        )
        android.util.Log.d(TAG, "record: AudioRecord state=${recorder.state}")
        val pcm = ByteArrayOutputStream()
        /**
         * minBuf is in bytes, so minBuf / 2 shorts is one minimum buffer per read. The recorder
         * gets minBuf × 2 bytes, room for two such reads.
         */
        val shorts = ShortArray(minBuf / 2)
        var heardSpeech = false
        var silenceStart = -1L
        val started = System.currentTimeMillis()
        var maxRms = 0.0
        // Chunk levels before verification, to measure the room floor.
        val rmsHistory = mutableListOf<Double>()
        val evidenceChunks = mutableListOf<SpeechEvidence.Chunk>()
        var stopReason = RecordingEnd.CAP
        var speakerVerdict: Boolean? = null
        var chunkCount = 0
        // The pace's recording cap, extended by however much longer than
        // the default the caller waits for speech to start.
        val maxMs = SpeechPace.maxRecordingFor(silenceMs) + (noSpeechMs - 8000L).coerceAtLeast(0L)
        /**
         * With noSpeechMs = 12 000 the cap above grows by 4 000 ms. Values at or below 8 000 add
         * nothing, so the cap never shrinks below the pace's value.
         */
        var threshold = SILENCE_THRESHOLD
        var dynamicSilence = silenceMs
        var hostVerified = false
        var verificationAttempted = false
        // Every stored voiceprint; the best match counts.
        val enrolledVoiceprints: List<FloatArray> =
            appContext?.let { runCatching { Profile.voiceprints(it) }.getOrNull() }
                ?.takeIf { it.isNotEmpty() }
                ?: listOfNotNull(enrolledVoiceprint)
        // Buffers loud samples until [VERIFY_SAMPLES] are in. Null when
        // verification can't run (no stored print, or no encoder).
        val speechSamples: MutableList<Short>? =
            if (enrolledVoiceprints.isNotEmpty() && voiceprintEncoder != null) ArrayList() else null
        // The host's own accept threshold, derived from the scores
        // logged since enrolment; otherwise the fixed floor.
        val acceptThreshold = speechSamples?.let {
            // Without a context, or if reading the log fails, this yields null and the fixed 0.25
            // threshold applies.
            runCatching {
                val ctx = appContext ?: return@runCatching null
                val ownVoice = VoiceprintAdaptation.sinceEnrolment(
                    VoiceprintScoreLog.entries(ctx),
                    Profile.voiceprintEnrolledAt(ctx),
                ).map { it.similarity }
                VoiceprintAdaptation.personalAcceptThreshold(ownVoice)
            }.getOrNull()
        } ?: VOICEPRINT_ENDPOINT_THRESHOLD
        var stats: RecordingStats? = null

        try {
            recorder.startRecording()
            android.util.Log.d(TAG, "record: startRecording called, recordingState=${recorder.recordingState}")
            while (!stopRequested && worker === Thread.currentThread() && System.currentTimeMillis() - started < maxMs) {
                // This is checked before every read, so a silent room ends the turn as NO_SPEECH
                // even before the cap.
                if (SpeechPace.shouldGiveUpWaiting(System.currentTimeMillis() - started, heardSpeech, noSpeechMs)) {
                    android.util.Log.i(TAG, "record: nobody started speaking within ${noSpeechMs}ms — closing")
                    stopReason = RecordingEnd.NO_SPEECH
                    break
                }
                val n = recorder.read(shorts, 0, shorts.size)
                // A failed or empty read is skipped. The loop stays bounded by the stop flag and
                // the length cap.
                if (n <= 0) {
                    android.util.Log.w(TAG, "record: read returned $n")
                    continue
                }
                // Pack LE 16-bit samples into a buffer for streaming.
                val emit = ByteArray(n * 2)
                // Little-endian matches what the worker unpacks and what the stream and batch
                // endpoints receive as LINEAR16.
                java.nio.ByteBuffer.wrap(emit).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer().put(shorts, 0, n)
                pcm.write(emit)
                ws?.send(emit.toByteString())

                chunkCount++
                val rms = rms(shorts, n)
                if (rms > maxRms) maxRms = rms
                if (!verificationAttempted) rmsHistory.add(rms)
                // The level is RMS over 3 000, clamped to 0..1: e.g. RMS 1 500 → 0.5, RMS 4 500 →
                // 1.0.
                val level = (rms / LEVEL_FULL_SCALE).coerceIn(0.0, 1.0).toFloat()
                main.post { onLevel(level) }

                // Log every tenth chunk so a "no signal" turn leaves
                // evidence in logcat without flooding it.
                if (chunkCount % 10 == 0) {
                    android.util.Log.d(
                        TAG,
                        "record: chunk=$chunkCount rms=${"%.1f".format(rms)} maxRms=${"%.1f".format(maxRms)} heardSpeech=$heardSpeech hostVerified=$hostVerified threshold=${"%.0f".format(threshold)} silenceWindow=$dynamicSilence",
                    )
                }
                // The first 700 ms are ignored while the microphone settles.
                val settling = System.currentTimeMillis() - started < 700L
                // A chunk is loud only if its RMS exceeds the current threshold, which rises once
                // the host is verified, and the settling period has passed.
                val loud = rms > threshold && !settling
                if (!settling) {
                    // The chunk duration in ms: e.g. n = 800 samples → 800 × 1000 / 16 000 = 50
                    // ms.
                    evidenceChunks.add(SpeechEvidence.Chunk(rms, n * 1000L / SAMPLE_RATE, loud))
                }
                if (loud) {
                    heardSpeech = true
                    silenceStart = -1L
                    if (speechSamples != null && !verificationAttempted) {
                        for (i in 0 until n) speechSamples.add(shorts[i])
                    }
                } else if (heardSpeech) {
                    // The first quiet chunk after speech only marks the start. The turn ends on a
                    // later quiet chunk once quiet has lasted longer than dynamicSilence. Any loud
                    // chunk resets the start.
                    if (silenceStart < 0) {
                        silenceStart = System.currentTimeMillis()
                    } else if (System.currentTimeMillis() - silenceStart > dynamicSilence) {
                        stopReason = RecordingEnd.ENDPOINT
                        break
                    }
                }

                // The check runs at most once per recording. 24 000 loud samples is 1.5 s of
                // speech at 16 kHz, counted only from chunks above the threshold. Later loud
                // chunks are no longer collected once it has run.
                if (!verificationAttempted && speechSamples != null &&
                    speechSamples.size >= VERIFY_SAMPLES) {
                    verificationAttempted = true
                    val speech = speechSamples.toShortArray()
                    speechSamples.clear()
                    val embedding = voiceprintEncoder?.embed(speech)
                    // A null embedding leaves verificationAttempted true, so this recording gets
                    // no second in-recording attempt.
                    if (embedding != null) {
                        val sim = VoiceprintMath.best(embedding, enrolledVoiceprints)
                        android.util.Log.i(TAG, "record: voiceprint similarity=${"%.3f".format(sim)} (threshold=${"%.3f".format(acceptThreshold)})")
                        appContext?.let {
                            VoiceprintScoreLog.record(
                                it, sim, acceptThreshold, sim >= acceptThreshold, scoreSource,
                                System.currentTimeMillis() - started, maxRms,
                            )
                        }
                        onSpeakerVerified(sim >= acceptThreshold)
                        onSpeakerScore(sim)
                        speakerVerdict = sim >= acceptThreshold
                        // Slowly adapt the stored print towards accepted speech.
                        appContext?.let { ctx ->
                            runCatching {
                                // The per-day blend limit is counted against this local
                                // calendar-day key.
                                val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                                val accepted = VoiceprintAdaptation.sinceEnrolment(
                                    VoiceprintScoreLog.entries(ctx),
                                    Profile.voiceprintEnrolledAt(ctx),
                                ).filter { it.accepted }.map { it.similarity }
                                val blendThreshold = VoiceprintAdaptation.personalBlendThreshold(accepted)
                                val now = System.currentTimeMillis()
                                val enrolledAt = Profile.voiceprintEnrolledAt(ctx)
                                val current = enrolledVoiceprints.first()
                                if (VoiceprintAdaptation.shouldBlend(
                                        sim,
                                        Profile.voiceprintBlendsToday(ctx, today),
                                        blendThreshold,
                                        VoiceprintAdaptation.maxBlendsPerDayFor(enrolledAt, now),
                                    )
                                ) {
                                    val blended = VoiceprintAdaptation.blend(
                                        current,
                                        embedding,
                                        VoiceprintAdaptation.alphaFor(enrolledAt, now),
                                    )
                                    // Storing only when the blend changed something keeps an
                                    // unchanged print from being written back.
                                    if (!blended.contentEquals(current)) {
                                        Profile.updateAdaptedVoiceprint(ctx, blended, today)
                                        android.util.Log.i(TAG, "record: voiceprint adapted (sim=${"%.3f".format(sim)}, lat=${"%.3f".format(blendThreshold)}, total=${Profile.voiceprintBlendsTotal(ctx)})")
                                    }
                                }
                            }
                        }
                        if (sim >= acceptThreshold) {
                            // The verified host is gated against the
                            // measured room floor and gets a longer
                            // silence window.
                            hostVerified = true
                            // The floor comes only from chunk levels gathered before this point.
                            // The history is then cleared, and collection stops because
                            // verificationAttempted is now true. A null floor falls back to 0.0.
                            val roomFloor = NoiseGate.floorOf(rmsHistory)
                            rmsHistory.clear()
                            threshold = NoiseGate.elevatedThreshold(roomFloor ?: 0.0)
                            // The window only grows: a caller window above 800 ms is kept, e.g. 1
                            // 200 stays 1 200 and 600 becomes 800.
                            dynamicSilence = maxOf(silenceMs, HOST_VERIFIED_SILENCE_MS)
                            // Any silence run that started under the old threshold is discarded,
                            // so the new window is measured from the next quiet chunk.
                            silenceStart = -1L
                            android.util.Log.i(TAG, "record: host verified — elevated threshold=${"%.0f".format(threshold)} silenceWindow=$dynamicSilence roomFloor=${roomFloor?.let { "%.0f".format(it) } ?: "none"}")
                        } else {
                            android.util.Log.i(TAG, "record: voiceprint mismatch — keeping default threshold")
                        }
                    } else {
                        appContext?.let { VoiceCheckStatus.report(it, "stemmodel gaf geen uitkomst", scoreSource) }
                    }
                }
            }
            // A manual stop shows up as CAP with stopRequested=true;
            // relabel it.
            if (stopReason == RecordingEnd.CAP && stopRequested) {
                // The loop can exit without a break only via the stop flag or the cap. Together
                // with stopRequested this tells the two apart.
                stopReason = RecordingEnd.USER_STOP
            }
            android.util.Log.d(TAG, "record: loop ended. endedBy=${stopReason.label} stopRequested=$stopRequested heardSpeech=$heardSpeech hostVerified=$hostVerified chunks=$chunkCount maxRms=${"%.1f".format(maxRms)} totalBytes=${pcm.size()}")
            // Naming the gate only matters when there was speech the check could have judged.
            if (heardSpeech && appContext != null) {
                // Name the gate that kept the voice check from running.
                when {
                    enrolledVoiceprints.isEmpty() -> VoiceCheckStatus.report(appContext, "geen stemafdruk op dit toestel", scoreSource)
                    voiceprintEncoder == null -> VoiceCheckStatus.report(appContext, "stemmodel niet geladen", scoreSource)
                }
            }
            // Late verification: the verdict is reached once the
            // recorder has closed, from the speech collected during it.
            if (lateVerify && heardSpeech && !verificationAttempted && speechSamples != null) {
                // The in-recording check runs as soon as 24 000 loud samples are in. So this path
                // only ever sees between 12 000 and 23 999 samples (0.75 s to just under 1.5 s of
                // loud speech).
                if (speechSamples.size < LATE_VERIFY_SAMPLES) {
                    android.util.Log.i(TAG, "record: te weinig luide spraak voor een stemcontrole (${speechSamples.size} samples)")
                    onSpeakerUncheckable()
                } else {
                    val embedding = runCatching {
                        voiceprintEncoder?.embed(speechSamples.toShortArray())
                    }.getOrNull()
                    if (embedding == null) {
                        appContext?.let {
                            VoiceCheckStatus.report(it, "stemmodel gaf geen uitkomst", "$scoreSource-laat")
                        }
                    } else {
                        val sim = VoiceprintMath.best(embedding, enrolledVoiceprints)
                        android.util.Log.i(TAG, "record: late voiceprint similarity=${"%.3f".format(sim)} over ${speechSamples.size} samples")
                        appContext?.let { ctx ->
                            runCatching {
                                VoiceprintScoreLog.record(
                                    ctx, sim, acceptThreshold, sim >= acceptThreshold, "$scoreSource-laat",
                                    System.currentTimeMillis() - started, maxRms,
                                )
                            }
                        }
                        onSpeakerVerified(sim >= acceptThreshold)
                        onSpeakerScore(sim)
                        speakerVerdict = sim >= acceptThreshold
                    }
                }
            }
            // This is checked on every recording, whether or not speech was heard.
            if (MicSilenced.looksSilenced(maxRms, chunkCount)) {
                android.util.Log.w(TAG, "record: microfoon door Android stilgezet (rms 0,0 over $chunkCount stukken) — app niet vooraan")
                main.post { onMicSilenced() }
            }
            val finished = SpeechEvidence.summarize(
                evidenceChunks,
                stopReason,
                System.currentTimeMillis() - started,
                maxRms,
                heardSpeech,
            )
            stats = finished
            android.util.Log.i(TAG, "record: ${SpeechEvidence.logLine(finished)}, stem=${speakerVerdict?.toString() ?: "geen oordeel"}")
            // The values are copied into vals so the posted lambda carries fixed values.
            val maxRmsReported = maxRms
            val heard = heardSpeech
            main.post {
                onMaxRms(maxRmsReported)
                onRecordingStats(finished)
                onSpeechHeard(heard)
            }
        } finally {
            // stop() can throw on a recorder that never started, so it is wrapped. release() must
            // still run so the mic is freed.
            runCatching { recorder.stop() }
            recorder.release()
            main.post { onLevel(0f) }
        }
        /**
         * This runs only when recording ended normally. If record() threw, the exception leaves
         * before reaching it.
         */
        appContext?.let { runCatching { SpeechPaceStore.recordClosed(it) } }
        return Recorded(
            pcm.toByteArray(),
            stats ?: SpeechEvidence.summarize(
                evidenceChunks,
                stopReason,
                System.currentTimeMillis() - started,
                maxRms,
                heardSpeech,
            ),
        )
    }

    private fun rms(buf: ShortArray, n: Int): Double {
        var sum = 0.0
        for (i in 0 until n) {
            sum += buf[i].toDouble() * buf[i]
        }
        // n is always positive here, because record() skips reads that return 0 or less, so there
        // is no division by zero.
        return sqrt(sum / n)
    }

    /** One-shot transcription of the whole recording. */
    private fun upload(pcm: ByteArray): String {
        android.util.Log.d(TAG, "upload: sending ${pcm.size} bytes (LINEAR16) to $baseUrl/companion/transcribe")
        val body = pcm.toRequestBody(OCTET_STREAM)
        val hint = appContext?.let { CompanionIdentity.customNameOrNull(it) }
        // The hint is URL-encoded as UTF-8 and omitted entirely when no custom name is set.
        val hintParam = hint?.let { "&hint=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        val url = "$baseUrl/companion/transcribe?lang=${HostLanguage.current}$hintParam"
        val req = Request.Builder().url(url).post(body).build()
        client.newCall(req).execute().use { response ->
            val text = response.body?.string() ?: ""
            android.util.Log.d(TAG, "upload: HTTP ${response.code}, body='${text.take(200)}'")
            // The body is read before the status check so failed responses are logged. A non-2xx
            // status throws, and the worker records that as the batch error note.
            check(response.isSuccessful) { "transcribe HTTP ${response.code}" }
            // A response without spokenText decodes to "" and therefore counts as an empty batch
            // result.
            return json.decodeFromString(TranscribeResponse.serializer(), text).spokenText.trim()
        }
    }

    private companion object {
        /** Minimum silence window once the host's voice is verified. */
        const val HOST_VERIFIED_SILENCE_MS = 800L

        /** Loud samples needed for a late voiceprint check. */
        const val LATE_VERIFY_SAMPLES = 12_000

        /** RMS that maps to a full level meter. */
        const val LEVEL_FULL_SCALE = 3000.0

        const val SAMPLE_RATE = 16_000

        /**
         * 16 000 samples/s × 2 bytes ÷ 10 = 3 200 bytes, i.e. 1 600 samples or 0.1 s of mono
         * audio. Anything shorter is treated as nothing heard.
         */
        const val MIN_BYTES = SAMPLE_RATE * 2 / 10

        const val SILENCE_MS = 1500L

        /** Default RMS above which a chunk counts as speech. */
        const val SILENCE_THRESHOLD = 80.0

        const val STOP_FRAME = "{\"type\":\"stop\"}"

        /** How long the stop frame waits for the streamed transcript. */
        const val STREAM_RESULT_TIMEOUT_S = 5L

        const val TAG = "CloudSpeech"

        /** Loud samples needed for the in-recording voiceprint check. */
        const val VERIFY_SAMPLES = 24_000

        /** Fixed voiceprint accept threshold when no personal one is known. */
        const val VOICEPRINT_ENDPOINT_THRESHOLD = 0.25f

        val OCTET_STREAM = "application/octet-stream".toMediaType()
    }
}
