/*
 * Keeps a one-shot flag in its own shared preferences: mark sets it along with the current time,
 * and consume clears it and returns true only if it was set no more than three hours earlier.
 */
package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences

object PendingMorningWellnessCheckIn {

    private const val PREFS = "morning_wellness_pending"
    private const val KEY = "pending"
    private const val KEY_MARKED_AT = "marked_at"
    private const val MAX_AGE_MILLIS = 3 * 60 * 60 * 1000L

    fun mark(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, true)
            .putLong(KEY_MARKED_AT, System.currentTimeMillis())
            .apply()
    }

    fun consume(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pending = prefs.getBoolean(KEY, false)
        val markedAt = prefs.getLong(KEY_MARKED_AT, 0L)
        if (pending) {
            prefs.edit().putBoolean(KEY, false).apply()
        }
        // A stale flag is still cleared but returns false: marked at 10:00 and consumed at 13:30
        // gives 3.5 h > 3 h, so false.
        return pending && nowMillis - markedAt <= MAX_AGE_MILLIS
    }
}
