package com.pritevo.app.proactive

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale

/**
 * Does the tagged [frequency] occur on [date]? "daily" always; "weekdays" on
 * Mon-Fri; otherwise the comma list of lowercase full day names must contain the
 * date's dayOfWeek. An unknown tag matches no day.
 */
fun scheduledOnDay(frequency: String, date: LocalDate): Boolean =
    when (frequency) {
        "daily" -> true
        "weekdays" -> date.dayOfWeek !in setOf(
            DayOfWeek.SATURDAY,
            DayOfWeek.SUNDAY
        )
        else -> {
            // Locale.ROOT keeps the day name the same whatever the device locale.
            val todayName = date.dayOfWeek.name.lowercase(Locale.ROOT)
            // Entries are trimmed but not lowercased, so "monday, friday" matches and "Monday"
            // never does.
            frequency.split(",").any { it.trim() == todayName }
        }
    }
