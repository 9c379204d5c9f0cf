/*
 * Plays speech for a line of text by requesting an MP3 from the backend's synthesize endpoint,
 * caching it on disk, and playing it with MediaPlayer. It falls back to the on-device engine only
 * when the device is offline. A mutex serialises speak and playRecording so only one utterance
 * runs at a time. TtsArbiter claims let another speaker interrupt through stop(), which resumes
 * the suspended playback. The player and pendingCompletion fields are shared between playMp3, stop
 * and releasePlayer.
 */
package com.pritevo.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.pritevo.app.locale.LocalePreferences
import com.pritevo.app.net.ApiConfig
import com.pritevo.app.net.AppInfoInterceptor
import com.pritevo.app.util.isOnline
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Speaks lines with a cloud-synthesized voice, falling back to [TextToSpeechManager] when offline. */
class CloudTtsManager(
    private val context: Context,
    private val fallback: TextToSpeechManager,
    private val baseUrl: String = ApiConfig.BASE_URL,
    var onSpeakingChanged: ((Boolean) -> Unit)? = null,
) {

    /**
     * Connect and read timeouts bound how long a fetch can block; each failed attempt is later
     * retried once by speak before giving up.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(AppInfoInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Created at construction so cachedOrFetch can write temp and final files without checking for
     * the directory.
     */
    private val cacheDir = File(context.cacheDir, "tts").apply { mkdirs() }

    /**
     * Only one player exists at a time; playMp3 releases the previous one before creating the
     * next.
     */
    private var player: MediaPlayer? = null
    /**
     * Set while playMp3 is suspended so stop() can resume it and let speak's finally block run.
     */
    private var pendingCompletion: CancellableContinuation<Unit>? = null
    private val speechMutex = Mutex()

    /**
     * abandon lets a caller cancel a queued line that became stale while waiting for the mutex.
     */
    suspend fun speak(text: String, abandon: () -> Boolean = { false }) {
        speechMutex.withLock {
            // Checked inside the lock so a line superseded while it waited is dropped
            // instead of played.
            if (abandon()) return
            // Hold the arbiter for fetch, playback and fallback; a competing claim stops this one.
            val holder = TtsArbiter.claim(TAG) { stop() }
            // Paired with markSpoken in the finally block, which runs even when playback fails or
            // is cancelled.
            TtsArbiter.markSpeaking(text)
            // Best effort: a journal failure does not stop the utterance.
            runCatching { SpokenLineJournal.record(context, text) }
            // Audio focus for the utterance; abandoned in finally on every exit path.
            val focus = SpeechAudioFocus(context).apply { request() }
            try {
                // One immediate retry: two failed fetches in a row are needed before the fallback
                // or skip decision below.
                val file = cachedOrFetch(text) ?: run {
                    Log.w(TAG, "synthesize fetch failed once for '${text.take(60)}', retrying before falling back")
                    cachedOrFetch(text)
                }
                var played = false
                if (file != null) {
                    try {
                        playMp3(file)
                        played = true
                    } catch (c: CancellationException) {
                        throw c
                    } catch (t: Throwable) {
                        // Drop the cache entry so the next call re-fetches instead of
                        // replaying a file that would not play.
                        runCatching { file.delete() }
                        Log.w(TAG, "playMp3 failed for cached/fetched file, falling back", t)
                    }
                }
                if (!played) {
                    // Only use the computer voice when there is no connectivity. If the
                    // device is online but the cloud voice didn't play (HTTP error, empty
                    // body, no file), log it and skip this line rather than speaking it
                    // in the on-device voice. Offline -> fall back quietly.
                    if (!isOnline(context)) {
                        Log.w(TAG, "device offline — falling back to on-device TTS for '${text.take(60)}'")
                        fallback.speak(text)
                    } else {
                        Log.w(TAG, "cloud TTS failed while online — skipping utterance '${text.take(60)}' (no computer-voice fallback)")
                    }
                }
            } finally {
                // Release order here is arbiter state, then audio focus, then the arbiter claim,
                // so a competing speaker only proceeds once focus is given back.
                TtsArbiter.markSpoken()
                focus.abandon()
                holder.release()
            }
        }
    }

    /** Plays a recorded voice message through the same player, arbiter and audio focus as
     *  [speak], without synthesis, caching or fallback. */
    suspend fun playRecording(file: File): Result<Unit> = speechMutex.withLock {
        // A separate claim tag lets the arbiter tell recordings apart from synthesized lines.
        val holder = TtsArbiter.claim("$TAG.recording") { stop() }
        // The fixed marker is recorded as the current utterance, because a recording has no text.
        TtsArbiter.markSpeaking(RECORDING_ECHO_MARK)
        val focus = SpeechAudioFocus(context).apply { request() }
        try {
            // Non-cancellation failures are logged and returned as Result.failure; cancellation
            // escapes so the caller's coroutine still stops.
            runCatching { playMp3(file) }.also {
                it.exceptionOrNull()?.let { e ->
                    if (e is CancellationException) throw e
                    Log.w(TAG, "recording ${file.name} did not play", e)
                }
            }
        } finally {
            TtsArbiter.markSpoken()
            focus.abandon()
            holder.release()
        }
    }

    /**
     * Warms the disk cache under the same language|voice|text key that speak will compute, so a
     * later speak finds the file immediately. Blank text is skipped and all errors are swallowed.
     */
    fun prefetch(text: String, scope: CoroutineScope) {
        if (text.isBlank()) return
        scope.launch(Dispatchers.IO) {
            runCatching { cachedOrFetch(text) }
        }
    }

    /**
     * Called directly or by the arbiter when another speaker claims it. Resuming pendingCompletion
     * unblocks playMp3 so the owning speak call can finish its cleanup.
     */
    fun stop() {
        TtsArbiter.markSpoken()
        onSpeakingChanged?.invoke(false)
        pendingCompletion?.let { if (it.isActive) it.resume(Unit) { _, _, _ -> } }
        pendingCompletion = null
        releasePlayer()
    }

    fun shutdown() {
        releasePlayer()
        fallback.shutdown()
    }

    /**
     * The field is cleared before stopping, so a second call returns early; stop and release
     * errors from an already-finished player are ignored.
     */
    private fun releasePlayer() {
        val p = player ?: return
        player = null
        try { p.stop() } catch (_: Exception) {}
        try { p.release() } catch (_: Exception) {}
    }

    /**
     * The cache key hashes language, voice and text together. For example, switching the voice
     * setting for the same sentence produces a different file, and the old entry stays on disk.
     */
    private suspend fun cachedOrFetch(text: String): File? = withContext(Dispatchers.IO) {
        val language = LocalePreferences.getEffective(context)
        val voice = VoicePreferences.apiValue(VoicePreferences.getOrDefault(context))
        val key = sha256("$language|$voice|$text")
        val cacheFile = File(cacheDir, "$key.mp3")
        // A zero-length file counts as a miss, so an empty leftover is re-fetched rather than
        // played.
        if (cacheFile.exists() && cacheFile.length() > 0) return@withContext cacheFile
        try {
            val body = JSONObject().apply {
                put("text", text); put("language", language); put("voice", voice)
            }.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url("$baseUrl/companion/synthesize").post(body).build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "synthesize HTTP ${resp.code} for '${text.take(60)}' — falling back to on-device TTS")
                    return@withContext null
                }
                val bytes = resp.body?.bytes() ?: run {
                    Log.w(TAG, "synthesize returned no body for '${text.take(60)}' — falling back to on-device TTS")
                    return@withContext null
                }
                // Bytes are written to a temporary .part file and renamed into place, so the .mp3
                // name never refers to a partly written file.
                val tmp = File.createTempFile(key, ".part", cacheDir)
                try {
                    tmp.writeBytes(bytes)
                    if (!tmp.renameTo(cacheFile)) return@withContext null
                } finally {
                    // After a successful rename the temp path no longer exists, so this delete
                    // only removes leftovers from failed writes or renames.
                    tmp.delete()
                }
            }
            cacheFile
        } catch (e: Exception) {
            Log.w(TAG, "synthesize fetch threw ${e.javaClass.simpleName}: ${e.message} for '${text.take(60)}' — falling back to on-device TTS", e)
            null
        }
    }

    private suspend fun playMp3(file: File) {
        // All MediaPlayer work and player-field updates run on the main thread.
        withContext(Dispatchers.Main) {
            player?.let { old ->
                if (old.isPlaying) old.stop()
                old.release()
            }
            // Suspends until completion, error, stop(), or coroutine cancellation, whichever comes
            // first.
            suspendCancellableCoroutine<Unit> { cont ->
                pendingCompletion = cont
                val mp = MediaPlayer()
                try {
                    mp.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        setDataSource(file.absolutePath)
                        prepare()
                    }
                } catch (e: Exception) {
                    pendingCompletion = null
                    runCatching { mp.release() }
                    throw e
                }
                mp.setOnCompletionListener {
                    TtsArbiter.markSpoken()
                    onSpeakingChanged?.invoke(false)
                    pendingCompletion = null
                    if (cont.isActive) cont.resume(Unit) { _, _, _ -> }
                }
                mp.setOnErrorListener { _, _, _ ->
                    TtsArbiter.markSpoken()
                    onSpeakingChanged?.invoke(false)
                    pendingCompletion = null
                    if (cont.isActive) cont.resume(Unit) { _, _, _ -> }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                player = mp
                mp.start()
                onSpeakingChanged?.invoke(true)
                // Cancellation stops and releases this specific player, because the suspended
                // caller will not reach releasePlayer.
                cont.invokeOnCancellation {
                    TtsArbiter.markSpoken()
                    onSpeakingChanged?.invoke(false)
                    pendingCompletion = null
                    runCatching { mp.stop() }
                    runCatching { mp.release() }
                }
            }
        }
    }

    /**
     * Each byte is formatted as two lowercase hex digits, so the 32-byte digest gives a
     * 64-character name. For example, byte 0x0a becomes "0a".
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private companion object {
        const val TAG = "CloudTtsManager"
        /**
         * Passed to markSpeaking in place of utterance text during recording playback.
         */
        const val RECORDING_ECHO_MARK = "(ingesproken berichtje)"
    }
}
