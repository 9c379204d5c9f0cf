package com.pritevo.app.wellness

import android.content.Context
import com.pritevo.app.proactive.NareaWokeScreen
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The wake time observed each day: the first sign that the host is up (screen, movement, a spoken
 * answer) is kept as that day's wake minute. [DailyHabitAnalyzer] learns the habitual wake time
 * from the [history]; the day planner and the wake ladder read today's value.
 *
 * A wake seen while NAREA itself had woken the screen ([NareaWokeScreen]) is marked as driven by
 * the alarm; a later own sign of the host, or her confirming she is up, replaces it.
 */
object ObservedWakeTime {

    private const val PREFS = "observed_wake_time"
    private const val KEY_DAY = "day"
    private const val KEY_MINUTE = "minute"
    private const val KEY_AT = "at"
    private const val KEY_ALARM = "alarm_driven"
    private const val HISTORY_PREFIX = "h_"

    /** Days of history kept for the baseline. */
    const val HISTORY_DAYS = 30

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Records [now] as today's wake, unless a wake the host made herself is already kept for
     * today. Returns the minute of day kept for today.
     */
    @Synchronized
    fun record(
        context: Context,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Int {
        val alarmDriven = runCatching { NareaWokeScreen.isWoken(context) }.getOrDefault(false)
        return store(context, now, zone, alarmDriven)
    }

    /** The host said she is up: today's wake is hers, not the alarm's. */
    @Synchronized
    fun markHostConfirmedUp(
        context: Context,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        store(context, now, zone, alarmDriven = false)
    }

    private fun store(context: Context, now: Long, zone: ZoneId, alarmDriven: Boolean): Int {
        val p = prefs(context)
        val at = Instant.ofEpochMilli(now).atZone(zone)
        val day = at.toLocalDate()
        val keptToday = p.getString(KEY_DAY, null) == day.toString()
        // An own wake already kept stays; an alarm-driven one yields to the host's own sign.
        if (keptToday && (!p.getBoolean(KEY_ALARM, false) || alarmDriven)) {
            return p.getInt(KEY_MINUTE, 0)
        }
        val minute = at.hour * 60 + at.minute
        val edit = p.edit()
            .putString(KEY_DAY, day.toString())
            .putInt(KEY_MINUTE, minute)
            .putLong(KEY_AT, now)
            .putBoolean(KEY_ALARM, alarmDriven)
            .putInt(HISTORY_PREFIX + day, minute)
        // Older days than the history window are dropped.
        val oldest = day.minusDays(HISTORY_DAYS.toLong())
        for (key in p.all.keys) {
            if (!key.startsWith(HISTORY_PREFIX)) continue
            val d = runCatching { LocalDate.parse(key.removePrefix(HISTORY_PREFIX)) }.getOrNull()
            if (d == null || d.isBefore(oldest)) edit.remove(key)
        }
        edit.apply()
        return minute
    }

    /** Today's observed wake as minute of day, or null when none was seen yet today. */
    fun minuteOfDayToday(context: Context, today: LocalDate = LocalDate.now()): Int? {
        val p = prefs(context)
        return if (p.getString(KEY_DAY, null) == today.toString()) p.getInt(KEY_MINUTE, 0) else null
    }

    /** When today's wake was recorded (epoch ms), or null when none was seen yet today. */
    fun recordedAtToday(context: Context, today: LocalDate = LocalDate.now()): Long? {
        val p = prefs(context)
        return if (p.getString(KEY_DAY, null) == today.toString()) p.getLong(KEY_AT, 0L) else null
    }

    /** True when today's wake was seen while NAREA's alarm had woken the screen. */
    fun wasAlarmDrivenToday(context: Context, today: LocalDate = LocalDate.now()): Boolean {
        val p = prefs(context)
        return p.getString(KEY_DAY, null) == today.toString() && p.getBoolean(KEY_ALARM, false)
    }

    /** The observed wake minute per day, for the [HISTORY_DAYS] days up to [today]. */
    fun history(context: Context, today: LocalDate = LocalDate.now()): Map<LocalDate, Int> {
        val oldest = today.minusDays(HISTORY_DAYS.toLong())
        return prefs(context).all.mapNotNull { (key, value) ->
            if (!key.startsWith(HISTORY_PREFIX) || value !is Int) return@mapNotNull null
            val day = runCatching { LocalDate.parse(key.removePrefix(HISTORY_PREFIX)) }.getOrNull()
                ?: return@mapNotNull null
            if (day.isBefore(oldest) || day.isAfter(today)) null else day to value
        }.toMap()
    }
}
