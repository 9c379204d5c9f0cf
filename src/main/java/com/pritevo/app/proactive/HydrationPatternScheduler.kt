package com.pritevo.app.proactive

/** Aantal hydratie-checks per dag. */
internal const val CHECKS_PER_DAY = 3
private const val RETROSPECTIVE_DELAY_MINUTES = 30L

internal fun hydrationCheckMinutes(wakeMinuteOfDay: Int?, bedtimeMinuteOfDay: Int?): List<Int> {
    val wake = wakeMinuteOfDay ?: (7 * 60)
    val bedtime = bedtimeMinuteOfDay ?: (22 * 60)
    // If bedtime is at or before wake, step becomes 0 and all checks land on wake.
    val span = (bedtime - wake).coerceAtLeast(1)
    // With the defaults 420 and 1320, step is 225 and the checks fall at 645, 870 and 1095.
    val step = span / (CHECKS_PER_DAY + 1)
    return (1..CHECKS_PER_DAY).map { wake + (step * it) }
}
