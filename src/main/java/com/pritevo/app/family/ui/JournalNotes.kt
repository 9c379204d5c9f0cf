package com.pritevo.app.family.ui

import com.pritevo.app.R
import com.pritevo.app.family.net.JournalEvent
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Family-authored journal notes: client-side validation and line building.
 */
internal object JournalNotes {

    /**
     * Backdating cap: an event may lie up to 14 days in the past. Future timestamps are
     * rejected beyond a 5-minute clock-skew slack.
     */
    private const val MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000
    /**
     * Both bounds are inclusive. With nowMs = 2,000,000,000 the accepted range is 790,400,000 to
     * 2,000,300,000, since MAX_AGE_MS is 1,209,600,000 and the slack is 300,000.
     */
    private const val FUTURE_SLACK_MS = 5L * 60 * 1000

    /** `true` when [eventAtMs] is within the accepted backdate/skew window around [nowMs]. */
    fun validEventAt(eventAtMs: Long, nowMs: Long): Boolean =
        eventAtMs <= nowMs + FUTURE_SLACK_MS && eventAtMs >= nowMs - MAX_AGE_MS

    /**
     * Zone in which note dates and times are interpreted, independent of the device zone.
     */
    val ZONE: ZoneId = ZoneId.of("Europe/Amsterdam")

    /**
     * 24-hour and zero-padded, so "09:15", never AM/PM. Ordering uses the parsed time, not this
     * text.
     */
    private val clock: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * The receipt-line shape ("DD-MM 14:30 · Naam · tekst" or "14:30 · Naam · tekst").
     * Empty parts are dropped, so a note without author reduces to "09:15 · tekst".
     */
    fun line(time: String, author: String, text: String): String =
        listOf(time, author.trim(), text.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

    /** Week-card variant of [line]: prefixes the day so a backdated note reads in context. */
    fun weekLine(date: String, time: String, author: String, text: String): String {
        // An unparseable date is shown as given instead of failing the line. Day 5 of month 3
        // becomes "05-03", zero-padded, day first.
        val day = runCatching { LocalDate.parse(date) }
            .getOrNull()
            ?.let { "%02d-%02d".format(it.dayOfMonth, it.monthValue) }
            ?: date
        // Day and time are passed as one part, so no separator falls between them: "05-03 14:30 ·
        // Naam · tekst".
        return line("$day $time", author, text)
    }

    /**
     * The family-note lines of one day, chronological, as display text. Events without a
     * readable time drop out, and events with source "host" are excluded.
     */
    fun linesOn(events: List<JournalEvent>, date: LocalDate): List<String> =
        events.asSequence()
            .filter { it.eventType == EVENT_TYPE && it.summary.isNotBlank() }
            .filter { it.source != "host" }
            .mapNotNull { e ->
                DayTimeline.eventTime(e.eventAt ?: e.createdAt, ZONE)
                    ?.takeIf { it.toLocalDate() == date }
                    ?.let { it to e }
            }
            .sortedBy { it.first }
            .map { (at, e) ->
                line(at.toLocalTime().format(clock), e.authorName.orEmpty(), e.summary)
            }
            .toList()

    /**
     * Preset note categories: code -> label string resource.
     */
    val CATEGORIES: List<Pair<String, Int>> = listOf(
        "note" to R.string.family_journal_category_general,
        "meal" to R.string.family_journal_category_meal,
        "hydration" to R.string.family_journal_category_hydration,
        "mood" to R.string.family_journal_category_mood,
        "social" to R.string.family_journal_category_social,
        "activity" to R.string.family_journal_category_activity,
    )

    /** Event type of a plain written note. */
    const val EVENT_TYPE: String = "note"
}
