package com.pritevo.app.wellness

import com.pritevo.app.proactive.parseNlMinutesAfterWaking

/**
 * **Read a reminder's relative timing as a clock time, anchored to the wake.**
 *
 * A reminder stated in relative time — "30 minuten na opstaan", "1u na opstaan" — is turned into
 * a minute of the day that many minutes after the wake.
 */
object MorningCheckTime {

    private const val MINUTES_PER_DAY = 1440

    /**
     * **The relative morning-check time as a minute-of-day** — the "X minutes after waking"
     * offset read against [wakeMinuteOfDay]. Null whenever ANY piece is missing — an
     * unparseable statement, an unknown wake, or a time past midnight.
     */
    fun relativeMinuteOfDay(stated: String?, wakeMinuteOfDay: Int?): Int? {
        val offsetMinutes = parseNlMinutesAfterWaking(stated) ?: return null
        val wake = wakeMinuteOfDay ?: return null
        // Example: a wake of 07:15 (435) with an offset of 30 gives 465, which is 07:45.
        val check = wake + offsetMinutes
        // Past midnight the value is dropped, not wrapped. A wake of 23:00 (1380) plus 90 gives
        // 1470, which yields null.
        return if (check < MINUTES_PER_DAY) check else null
    }
}
