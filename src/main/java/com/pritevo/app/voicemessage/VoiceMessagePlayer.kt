package com.pritevo.app.voicemessage

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.File
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Plays a cached voice message through [MediaPlayer]; one at a time, a new play stops the last.
 */
class VoiceMessagePlayer {
    private var player: MediaPlayer? = null
    private var waiting: CancellableContinuation<Unit>? = null

    /** Starts [file] and returns; [onFinished] runs when it ends or fails. */
    fun play(file: File, onFinished: () -> Unit = {}) {
        stop()
        try {
            player = MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                setDataSource(file.absolutePath)
                setOnCompletionListener { finish(it); onFinished() }
                setOnErrorListener { mp, _, _ -> finish(mp); onFinished(); true }
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.w(TAG, "voice message ${file.name} did not play", e)
            stop()
            onFinished()
        }
    }

    /** Plays [file] and returns once it has ended, failed or was stopped. */
    suspend fun playAndAwait(file: File) = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { stop() }
        play(file) { if (cont.isActive) cont.resume(Unit) { _, _, _ -> } }
        // play() stops the previous message first, so this continuation is the one to resume.
        if (player != null) waiting = cont
    }

    /** Stops and releases the current message, if any. */
    fun stop() {
        val p = player ?: return
        player = null
        runCatching { p.stop() }
        runCatching { p.release() }
        val cont = waiting
        waiting = null
        if (cont != null && cont.isActive) cont.resume(Unit) { _, _, _ -> }
    }

    private fun finish(mp: MediaPlayer) {
        if (player === mp) player = null
        waiting = null
        runCatching { mp.release() }
    }

    private companion object {
        const val TAG = "VoiceMessagePlayer"
    }
}
