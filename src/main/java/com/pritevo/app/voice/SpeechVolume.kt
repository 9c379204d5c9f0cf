/*
 * Raises the media or alarm stream toward 80% of its maximum for the length of a speaking block,
 * then puts it back. ensureAudible records each raise per stream in a map, restore consumes that
 * record, and withAudibleVolume pairs the two around a block. Both methods are synchronized on the
 * object, so they take turns on that map.
 */
package com.pritevo.app.voice

import android.content.Context
import android.media.AudioManager
import android.util.Log
import kotlin.math.roundToInt

/**
 * Keep speech-carrying streams at a respectable level during [withAudibleVolume],
 * then restore only the value we changed.
 */
object SpeechVolume {
    private const val TAG = "SpeechVolume"
    // Target level as a fraction of the stream's maximum.
    private const val TARGET_FRACTION = 0.8

    /**
     * From is the level restore returns to; to is the level set, used later to tell whether the
     * volume has been moved since.
     */
    private data class Raise(val from: Int, val to: Int)

    // Per stream: the volume we raised from and the level we raised it to.
    private val outstanding = mutableMapOf<Int, Raise>()

    private fun streamFor(alarm: Boolean): Int =
        SpeechStreams.streamFor(alarm)

    /**
     * Returns true only when it actually changed the volume; a missing AudioManager, a zero
     * maximum or any thrown error returns false.
     */
    @Synchronized
    fun ensureAudible(context: Context, alarm: Boolean = false): Boolean {
        return try {
            val audio = context.applicationContext
                .getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return false
            val stream = streamFor(alarm)
            val max = audio.getStreamMaxVolume(stream)
            if (max <= 0) return false

            val current = audio.getStreamVolume(stream)
            // For example, a maximum of 15 gives round(12.0) = 12; a maximum of 1 gives round(0.8)
            // = 1.
            val target = (max * TARGET_FRACTION).roundToInt()
                .coerceIn(1, max)
            val previous = outstanding[stream]
            // A repeat call while the stream still sits at our raised level keeps the original
            // from value, so restore goes back to the volume before the first raise.
            val stillManaged = previous?.to == current
            val restoreTo = if (stillManaged) previous!!.from else current

            if (current >= target) {
                if (!stillManaged) outstanding.remove(stream) // no longer at our raised level
                return false
            }
            audio.setStreamVolume(stream, target, 0)
            outstanding[stream] = Raise(restoreTo, target)
            Log.i(TAG, "raised ${streamName(alarm)} volume $restoreTo -> $target (max=$max)")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "could not raise volume", t)
            false
        }
    }

    /**
     * The record is removed first, so a second restore for the same stream does nothing.
     */
    @Synchronized
    fun restore(context: Context, alarm: Boolean = false) {
        val stream = streamFor(alarm)
        val raise = outstanding.remove(stream) ?: return
        try {
            val audio = context.applicationContext
                .getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return
            val current = audio.getStreamVolume(stream)
            // A volume moved away from our level by someone else is left alone.
            if (current != raise.to) {
                Log.i(
                    TAG,
                    "left ${streamName(alarm)} at $current " +
                        "(moved from our ${raise.to} while speaking)"
                )
                return
            }
            if (raise.from >= current) {
                Log.i(
                    TAG,
                    "left ${streamName(alarm)} at $current " +
                        "(restore target ${raise.from} not lower)"
                )
                return
            }
            audio.setStreamVolume(stream, raise.from, 0)
            Log.i(TAG, "restored ${streamName(alarm)} volume to ${raise.from}")
        } catch (t: Throwable) {
            Log.w(TAG, "could not restore volume", t)
        }
    }

    private fun streamName(alarm: Boolean): String =
        if (alarm) "alarm" else "assistant"

    /**
     * Restore runs in finally, so the volume is put back even when block throws.
     */
    fun <T> withAudibleVolume(context: Context, alarm: Boolean = false, block: () -> T): T {
        ensureAudible(context, alarm)
        return try {
            block()
        } finally {
            restore(context, alarm)
        }
    }
}
