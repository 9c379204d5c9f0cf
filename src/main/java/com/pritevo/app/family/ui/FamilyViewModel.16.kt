package com.pritevo.app.family.ui

import com.pritevo.app.medication.DoseKey
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

private fun currentWeekMonday(): String {
    val today = LocalDate.now()
    return today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString() // "yyyy-MM-dd"
}

internal fun supportDose(
    requestAtMillis: Long?,
    timeOfDay: String?,
    medicationId: Int,
    zone: ZoneId = ZoneId.of("Europe/Amsterdam"),
): DoseKey? {
    val at = requestAtMillis ?: return null
    // A null, zero or negative request time, or a blank time of day, yields null instead of a key.
    if (at <= 0 || timeOfDay.isNullOrBlank()) return null
    return DoseKey.forTrigger(medicationId, timeOfDay, at, zone)
}
