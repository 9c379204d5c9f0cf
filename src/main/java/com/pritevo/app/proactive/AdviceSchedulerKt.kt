@file:JvmName("AdviceSchedulerKt")

package com.pritevo.app.proactive

import java.time.LocalTime

/**
 * The time-of-day slot an advice nudge fires at: [offsetMinutes] after wake (420 = 07:00 when
 * unknown), clamped to the daytime window. Pure and top-level so it is unit-testable without an
 * Android context.
 */
fun adviceSlotFor(wakeMinute: Int?, offsetMinutes: Int = 300): LocalTime {
    // Example: wake 06:30 (390) + 300 = 690 → 11:30; wake 13:00 gives 1080 → clamped to 17:00.
    val raw = (wakeMinute ?: 420) + offsetMinutes
    val clamped = raw.coerceIn(660, 1020) // 11:00 .. 17:00
    return LocalTime.of(clamped / 60, clamped % 60)
}
