package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent store of recent agitation signal timestamps, kept in plain SharedPreferences.
 * [isAgitated] evaluates them through [AgitationWindow].
 */
object AgitationSignals {
    private const val PREFS = "agitation_signals"
    private const val KEY = "at_millis"

    /** Record a signal at [at] (default now). Prunes entries that fell outside the window. */
    fun record(context: Context, at: Long = System.currentTimeMillis()) {
        // Age is measured from the new signal's time, not the clock. With a 10-minute window, an
        // entry exactly 600,000 ms older than at is dropped.
        val kept = (read(context) + at).filter { (at - it) < AgitationWindow.WINDOW_MILLIS }
        // Stored as one comma-separated string. apply() persists asynchronously.
        prefs(context).edit().putString(KEY, kept.joinToString(",")).apply()
    }

    /** The stored signal timestamps (epoch millis), in stored order. */
    fun read(context: Context): List<Long> =
        prefs(context).getString(KEY, null).orEmpty()
            .split(",").mapNotNull { it.trim().toLongOrNull() }

    /** Is agitation active right now? Evaluates the stored window via [AgitationWindow]. */
    fun isAgitated(context: Context, now: Long = System.currentTimeMillis()): Boolean =
        AgitationWindow.isAgitated(read(context), now)

    /** Forget all signals. */
    fun clear(context: Context) {
        // After removal, read returns an empty list, so isAgitated is false.
        prefs(context).edit().remove(KEY).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
