package com.pritevo.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.pritevo.app.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Plays the short chime ([R.raw.reminder_chime]) that precedes an alarm or
 * reminder being read aloud.
 */
object ChimePlayer {

    /**
     * Delay between the end of one chime and the start of the next, in
     * milliseconds. See [CHIME_TO_SPEECH_GAP_MS].
     */
    const val CHIME_TO_CHIME_GAP_MS = 400L

    /** Number of times the chime is played back-to-back before TTS starts. */
    const val CHIMES_BEFORE_SPEECH = 2

    /**
     * Delay between the end of the LAST chime and the start of the first word,
     * in milliseconds.
     */
    const val CHIME_TO_SPEECH_GAP_MS = 2000L

    /** The longest [awaitFinished] waits for a chime sequence that never reports its end. */
    const val MAX_CHIME_WAIT_MS = 12_000L

    /** Completes when the last [playRepeated] sequence has ended. */
    @Volatile
    private var sequence = CompletableDeferred(Unit)

    /**
     * Suspends until the current [playRepeated] sequence has ended, or [MAX_CHIME_WAIT_MS] at
     * most, so a chime whose end is never reported still lets the caller go on.
     */
    suspend fun awaitFinished() {
        withTimeoutOrNull(MAX_CHIME_WAIT_MS) { sequence.await() }
    }

    /**
     * Plays the chime once with [usage].
     *
     * [onFinished] is invoked when the clip ends, on a playback error, or right
     * away when the chime can't be started. Returns the player, or null when
     * the chime could not be started.
     */
    fun play(context: Context, usage: Int = SpeechStreams.usageFor(false), onFinished: () -> Unit) =
        runCatching {
            context.resources.openRawResourceFd(R.raw.reminder_chime).use { afd ->
                MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(usage)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    setOnCompletionListener { mp ->
                        mp.release()
                        onFinished()
                    }
                    setOnErrorListener { mp, _, _ ->
                        mp.release()
                        onFinished()
                        true
                    }
                    prepare()
                    start()
                }
            }
        }.getOrElse {
            // If the chime can't be played, just call onFinished so the flow continues.
            onFinished()
            null
        }

    /**
     * Plays the chime [times] times back-to-back (default 2), with
     * [CHIME_TO_CHIME_GAP_MS] between the clips, then calls [onFinished] once.
     * The speech volume is made audible once before the first clip.
     */
    fun playRepeated(
        context: Context,
        times: Int = CHIMES_BEFORE_SPEECH,
        usage: Int = SpeechStreams.usageFor(false),
        onFinished: () -> Unit,
    ) {
        SpeechVolume.ensureAudible(context, usage == AudioAttributes.USAGE_ALARM)
        val done = CompletableDeferred<Unit>().also { sequence = it }
        val finish = { done.complete(Unit); onFinished() }
        fun next(remaining: Int) {
            if (remaining <= 0) { finish(); return }
            play(context, usage) {
                // schedule next chime after the configured chime-to-chime gap
                if (remaining - 1 > 0) {
                    Handler(Looper.getMainLooper()).postDelayed(
                        { next(remaining - 1) },
                        CHIME_TO_CHIME_GAP_MS,
                    )
                } else {
                    finish()
                }
            }
        }
        next(times)
    }
}
