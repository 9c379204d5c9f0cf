package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * When the background starts planning at all after a first run.
 *
 * Planning starts the day after the first run, at the host's wake minute, with 06:00 as
 * fallback when the wake minute is unknown.
 *
 * One timestamp, persisted at the first run: everything else derives from it.
 */
object QuietStart {

    private const val PREFS = "narea_quiet_start"
    private const val KEY_FIRST_SEEN_AT = "first_seen_at"

    /** Fallback while the wake minute is unknown: 06:00. */
    const val DEFAULT_MORNING_MINUTE = 6 * 60

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Records the first run — once. Later calls do not move the timestamp.
     */
    fun markFirstSeen(context: Context, now: Long = System.currentTimeMillis()) {
        val p = prefs(context)
        // 0 means not recorded. Once a positive value is stored, the first run is never moved.
        if (p.getLong(KEY_FIRST_SEEN_AT, 0L) > 0L) return
        // apply() writes asynchronously. An immediate read in the same process still sees the new
        // value.
        p.edit().putLong(KEY_FIRST_SEEN_AT, now).apply()
        Log.i("QuietStart", "first run recorded; planning starts when the host is up tomorrow")
    }

    /** 0 while the first run has not been recorded — treated as "not waiting". */
    fun firstSeenAt(context: Context): Long = prefs(context).getLong(KEY_FIRST_SEEN_AT, 0L)

    /** Whether planning may happen now. */
    fun mayPlan(context: Context, wakeMinuteOfDay: Int?, now: Long = System.currentTimeMillis()): Boolean =
        mayPlanYet(firstSeenAt(context), now, wakeMinuteOfDay)

    /**
     * Pure rule, no Android: false from [firstSeenAt] until the wake minute of the next day.
     * `null` wake means unknown and falls back to [DEFAULT_MORNING_MINUTE].
     */
    fun mayPlanYet(
        firstSeenAt: Long,
        now: Long,
        wakeMinuteOfDay: Int?,
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // With no recorded first run there is nothing to wait for.
        if (firstSeenAt <= 0L) return true
        // The clamp keeps LocalTime.of from throwing. Example: 1500 becomes 23:59.
        val startMinute = (wakeMinuteOfDay ?: DEFAULT_MORNING_MINUTE).coerceIn(0, 23 * 60 + 59)
        // The next local date, not +24 hours. Example: first seen at 22:30 with wake 07:00 allows
        // planning about 8.5 hours later.
        val tomorrow = Instant.ofEpochMilli(firstSeenAt).atZone(zone)
            .toLocalDate().plusDays(1)
        val planningStartsAt = tomorrow
            .atTime(LocalTime.of(startMinute / 60, startMinute % 60))
            .atZone(zone).toInstant().toEpochMilli()
        // Planning is allowed from the start instant itself.
        return now >= planningStartsAt
    }
}
