package com.pritevo.app.memory

import com.pritevo.app.locale.HostLanguage
import java.time.Instant
import java.time.LocalDate
import java.time.MonthDay
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Shared calendar math + formatting for date-based memories. */
object MemoryDates {

    /**
     * A fixed zone, so "today" and the day-month labels do not follow the device time zone.
     */
    val zone: ZoneId = ZoneId.of("Europe/Amsterdam")

    /** Calendar date at [nowMillis] in [zone]. */
    fun today(nowMillis: Long): LocalDate =
        Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()

    /** Parse a `MM-DD` key into a MonthDay (null if malformed). */
    fun parseMonthDay(raw: String): MonthDay? = runCatching {
        // "12-25" gives Dec 25; a non-numeric part, a missing part or an impossible date such as
        // "02-30" throws, which runCatching turns into null. Parts after the second are ignored.
        val parts = raw.split("-").map { it.toInt() }
        MonthDay.of(parts[0], parts[1])
    }.getOrNull()

    /** Whole days until the next occurrence of [md], counting today as 0. */
    fun daysUntilNext(md: MonthDay, today: LocalDate): Int {
        // For Feb 29, atYear falls back to Feb 28 in non-leap years.
        var occurrence = md.atYear(today.year)
        // Today Dec 31 with md Jan 1: this year's Jan 1 is past, so next year's is used and the
        // result is 1.
        if (occurrence.isBefore(today)) occurrence = md.atYear(today.year + 1)
        return ChronoUnit.DAYS.between(today, occurrence).toInt()
    }

    fun dayMonth(date: LocalDate): String {
        val lang = HostLanguage.current
        // English puts the month first; abbreviation periods are dropped.
        val pattern = if (lang == "en") "MMM d" else "d MMM"
        // The locale follows the host language, so month abbreviations come out in that language.
        return date.format(DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag(lang)))
            .replace(".", "")
    }

    /** A MonthDay as "3 mei" / "Jul 4" (rendered in a leap year so Feb 29 shows). */
    fun formatMonthDay(md: MonthDay): String = dayMonth(md.atYear(2024))

    /** A timestamp in epoch millis as "3 mei" / "Jul 4" in [zone]. */
    fun formatDayMonth(epochMillis: Long): String =
        dayMonth(Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate())
}
