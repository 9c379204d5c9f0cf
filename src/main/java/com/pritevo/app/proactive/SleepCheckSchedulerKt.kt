@file:JvmName("SleepCheckSchedulerKt")

package com.pritevo.app.proactive

import java.time.LocalTime

/**
 * bedtime (자연어 HH:MM) → sleepCheckTime (bedtime - 15분).
 */
fun resolveSleepCheckTime(bedtime: String?): LocalTime? {
    if (bedtime.isNullOrBlank()) return null
    val bt = parseNlTime(bedtime) ?: return null
    // 자정 직후 bedtime이면 23:50으로 고정
    val minutes = (bt.hour * 60 + bt.minute - 15).let { if (it < 0) 1430 else it }
    // For example, bedtime 23:00 gives 1365 minutes, which is 22:45, while 00:10 wraps to 23:50.
    return LocalTime.of(minutes / 60, minutes % 60)
}
