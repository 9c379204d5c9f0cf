package com.pritevo.app.voice

import android.content.Context
import android.content.SharedPreferences

/**
 * The on-disk state of the self-tuning pace (SpeechPace): the persisted
 * window, when the last take closed, and how often the window grew.
 */
object SpeechPaceStore {
    /**
     * These names are the persisted file and keys. Renaming any of them drops the stored window
     * and counter.
     */
    private const val PREFS = "speech_pace"
    private const val KEY_WINDOW = "window_ms"
    private const val KEY_LAST_CLOSED_AT = "last_closed_at"
    private const val KEY_GROWTHS = "growths"

    /** The window to use for the next recording. */
    fun window(context: Context): Long =
        SpeechPace.windowFrom(prefs(context).getLong(KEY_WINDOW, 0L).takeIf { it > 0L })

    /** Called whenever a take closes — the clock the next take measures against. */
    fun recordClosed(context: Context, atMillis: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(KEY_LAST_CLOSED_AT, atMillis).apply()
    }

    /** Called when a take produced a transcript: a short transcript this soon
     *  after a close signals a premature close, so the window grows (and
     *  persists). Returns the (possibly grown) window. */
    fun noteTranscript(context: Context, transcript: String, startedAtMillis: Long): Long {
        val prefs = prefs(context)
        val lastClosed = prefs.getLong(KEY_LAST_CLOSED_AT, 0L)
        // A missing value (0) falls back to START_WINDOW_MS, and stored values are clamped into
        // range.
        val current = SpeechPace.windowFrom(prefs.getLong(KEY_WINDOW, 0L).takeIf { it > 0L })
        // 0 means no close has been recorded yet.
        if (lastClosed <= 0L) return current // no close on record yet
        // The gap runs from the last close to this take's start. A close at 10_000 and a start at
        // 13_000 gives 3_000 ms, which is inside FOLLOW_UP_WINDOW_MS.
        if (!SpeechPace.isPrematureClose(startedAtMillis - lastClosed, transcript)) {
            return current
        }
        // 900 becomes 1150. At 5000 the window stays put, but growths is still incremented.
        val grown = SpeechPace.grown(current)
        // Window and counter go in one edit. apply() writes to disk asynchronously.
        prefs.edit()
            .putLong(KEY_WINDOW, grown)
            .putInt(KEY_GROWTHS, prefs.getInt(KEY_GROWTHS, 0) + 1)
            .apply()
        return grown
    }

    /** How many times the window has grown (diagnostic). */
    fun growths(context: Context): Int = prefs(context).getInt(KEY_GROWTHS, 0)

    /**
     * Using the application context means every caller's context reads the same prefs file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
