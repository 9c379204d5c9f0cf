package com.pritevo.app.wellness

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * The wake-time precedence rule, as pure functions, so escalation
 * behavior is decidable without an Android runtime.
 *
 * Precedence: a wake spoken in the morning (the override) wins, then the
 * stated value for the date's daytype, then the learned value, then
 * [DEFAULT_WAKE_MINUTE_OF_DAY]. With `hostUpToday = true` the search for
 * the next wake starts tomorrow instead of today.
 */
object MorningWakeResolver {

    /** What the occupant has stated, verbatim. */
    data class StatedWakeTimes(
        val weekdayMinute: Int?,
        val weekendMinute: Int?,
        /** A wake spoken inside this morning's check-in; wins while set. */
        val overrideMinute: Int? = null,
    )

    /** The learned wake minutes, per daytype. */
    data class LearnedWakeTimes(
        val weekdayMinute: Int?,
        val weekendMinute: Int?,
    ) {
        /** Weekday-derived data must not dictate a weekend morning. */
        fun forDate(date: LocalDate): Int? =
            if (isWeekend(date)) weekendMinute else weekdayMinute
    }

    /**
     * The default wake minute (07:00) used when nothing better is known.
     */
    const val DEFAULT_WAKE_MINUTE_OF_DAY: Int = 7 * 60

    /**
     * The resolved wake minute for [date], in minutes past midnight.
     * Never null — [DEFAULT_WAKE_MINUTE_OF_DAY] is the last fallback.
     *
     * When [floorMinute] is given, the result is never earlier than it.
     */
    fun wakeMinuteFor(
        date: LocalDate,
        stated: StatedWakeTimes,
        learned: LearnedWakeTimes,
        floorMinute: Int? = null,
    ): Int {
        val base = baseWakeMinuteFor(date, stated, learned)
        // The floor only raises the result. For example, a base of 390 (06:30) with a floor of 420
        // gives 420, and a base of 450 stays 450.
        return if (floorMinute != null) maxOf(base, floorMinute) else base
    }

    /**
     * The wake minute [date] would resolve to *before* the floor — the
     * same hierarchy as [wakeMinuteFor], unfloored.
     */
    private fun baseWakeMinuteFor(
        date: LocalDate,
        stated: StatedWakeTimes,
        learned: LearnedWakeTimes,
    ): Int =
        stated.overrideMinute
            ?: statedMinuteFor(date, stated)
            ?: learned.forDate(date)
            ?: DEFAULT_WAKE_MINUTE_OF_DAY

    /**
     * The occupant's stated value for [date]'s daytype — weekend value
     * when the date is a weekend and a weekend value exists, otherwise
     * the weekday value — or null when no value of either kind is kept.
     */
    fun statedMinuteFor(date: LocalDate, stated: StatedWakeTimes): Int? =
        (if (isWeekend(date)) stated.weekendMinute else null) ?: stated.weekdayMinute

    /**
     * Only Saturday and Sunday count as weekend. Locale plays no part.
     */
    fun isWeekend(date: LocalDate): Boolean =
        date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY

    /**
     * Learned-minus-stated, in minutes. Null unless BOTH a learned entry
     * for [date] and a stated value for its daytype exist. Learned later
     * than stated reads as positive.
     */
    fun divergenceMinutes(
        date: LocalDate,
        stated: StatedWakeTimes,
        learned: LearnedWakeTimes,
    ): Int? {
        // A weekend date with no weekend value is compared against the weekday value, while the
        // learned side has no such fallback.
        val statedMinute = statedMinuteFor(date, stated) ?: return null
        val learnedMinute = learned.forDate(date) ?: return null
        // For example, learned 445 (07:25) minus stated 420 (07:00) gives +25.
        return learnedMinute - statedMinute
    }

    /**
     * How many trailing days the divergence report reads.
     */
    const val DIVERGENCE_REPORT_DAYS: Int = 21

    /**
     * The next absolute instant the morning alarm should fire: the first
     * day starting **today** (or tomorrow, when [hostUpToday] is set)
     * whose resolved wake minute is still in the future.
     */
    fun nextWakeAt(
        now: Long,
        stated: StatedWakeTimes,
        learned: LearnedWakeTimes,
        zone: ZoneId = ZoneId.systemDefault(),
        hostUpToday: Boolean = false,
        floorMinute: Int? = null,
    ): Long {
        // The date is the calendar day in zone, so the same instant can be a different day in
        // another zone.
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // When hostUpToday is set, today is skipped even if its wake time is still ahead.
        val starting = if (hostUpToday) 1L else 0L
        // Offsets up to 8 cover more than a full week of daytypes.
        for (offset in starting until 9L) {
            val date = today.plusDays(offset)
            val minute = wakeMinuteFor(date, stated, learned, floorMinute)
            // Minutes outside 0..1439, including such a floor, make LocalTime.of throw. In a DST
            // gap, atZone shifts the time forward by the gap, so 02:30 becomes 03:30.
            val at = date.atTime(LocalTime.of(minute / 60, minute % 60))
                .atZone(zone)
                .toInstant()
                .toEpochMilli()
            // Strictly later: a wake instant equal to now moves on to the next day.
            if (at > now) return at
        }
        // Kept as a finite answer rather than an unbounded search.
        return today.plusDays(1).atTime(LocalTime.of(7, 0))
            .atZone(zone).toInstant().toEpochMilli()
    }
}
