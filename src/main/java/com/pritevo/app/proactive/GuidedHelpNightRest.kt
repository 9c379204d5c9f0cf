package com.pritevo.app.proactive

import java.time.LocalTime

/**
 * Night rest: from the host's bedtime (default 22:00) until the 05:00 wake
 * anchor.
 */
object GuidedHelpNightRest {
    val DEFAULT_BEDTIME: LocalTime = LocalTime.of(22, 0)
    private val WAKE_ANCHOR: LocalTime = LocalTime.of(5, 0)

    fun isNight(now: LocalTime, bedtime: LocalTime?): Boolean {
        val bed = bedtime ?: DEFAULT_BEDTIME
        // A bedtime before the wake anchor keeps the window within one day; otherwise it wraps
        // midnight, hence the OR. With a 22:00 bedtime, 23:30 and 04:59 are night
        // and 05:00 is not.
        if (bed < WAKE_ANCHOR) return now >= bed && now < WAKE_ANCHOR
        return now >= bed || now < WAKE_ANCHOR
    }

    /** Speech is allowed only outside an active quiet window and outside night rest. */
    fun maySpeak(now: LocalTime, bedtime: LocalTime?, quietWindowActive: Boolean): Boolean =
        !quietWindowActive && !isNight(now, bedtime)
}
