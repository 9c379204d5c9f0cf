package com.pritevo.app.proactive

import java.time.LocalTime

/**
 * Resolves when a day's meal check should fire. Two anchors exist: a stated meal time,
 * and a stated number of minutes after waking ("90 minuten na opstaan"). The latter needs
 * the waking minute of that same day; without it the default time is used.
 */
fun resolveMealTime(
    explicitTime: String?,
    defaultTime: LocalTime,
    wakeMinuteOfDay: Int? = null,
    rangePolicy: RangePolicy = RangePolicy.END,
): LocalTime {
    if (explicitTime != null) {
        // A clock time takes precedence over a minutes-after-waking phrase.
        parseNlTime(explicitTime, rangePolicy)?.let { return it }
        if (wakeMinuteOfDay != null) {
            // The sum is clamped to 00:00–23:59. Waking at 23:00 plus 90 minutes gives 23:59, not
            // 00:30.
            parseNlMinutesAfterWaking(explicitTime)?.let { offset ->
                val total = (wakeMinuteOfDay + offset).coerceIn(0, 23 * 60 + 59)
                return LocalTime.of(total / 60, total % 60)
            }
        }
    }
    return defaultTime
}
