/*
 * Turns calendar events and commitments into yearly birthday entries, each with a name, a
 * zero-padded month-day and a source id. read queries the calendar provider twice: first it maps
 * each visible, syncing calendar to its access level, then it reads non-deleted recurring events
 * in id order and attaches that level to each event. fromRows keeps events that recur yearly, come
 * from contributor-level calendars and have a title the name extractor accepts. fromCommitments
 * dates commitments in Amsterdam time. Both pass through dedupe, so the first entry for a name and
 * date wins.
 */
package com.pritevo.app.memory

import android.content.Context
import android.provider.CalendarContract
import com.pritevo.app.proactive.AppointmentTriggerSource
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

/**
 * Extraction of recurring yearly birthdays from calendar event rows and
 * commitments.
 */
object CalendarBirthdays {

    /** Minimum calendar access level (contributor) for a row to count. */
    const val ACCESS_CONTRIBUTOR = 500
    /**
     * Only fromCommitments applies this cap; for example, a four-word name is dropped.
     */
    private const val MAX_NAME_WORDS = 3
    /**
     * Used to date commitments, and for timed rows whose zone is missing or unparseable.
     */
    private val AMSTERDAM = ZoneId.of("Europe/Amsterdam")

    fun fromRows(rows: List<CalendarRow>): List<CalendarBirthday> =
        rows.mapNotNull { row ->
            if (row.accessLevel < ACCESS_CONTRIBUTOR) return@mapNotNull null
            // A null rule marks a one-off event, which cannot be a yearly birthday.
            val rrule = row.rrule ?: return@mapNotNull null
            // This is a case-insensitive substring test, so "freq=yearly;BYMONTH=3" passes and
            // every other frequency is dropped.
            if (!rrule.contains("FREQ=YEARLY", ignoreCase = true)) return@mapNotNull null
            val name = AppointmentTriggerSource.birthdayNameFrom(row.title)
                ?: return@mapNotNull null
            CalendarBirthday(
                name,
                monthDayOf(row),
                "cal:${row.calendarId}:${row.eventId}",
            )
        }.let(::dedupe)

    /** Cancelled commitments, undated ones and names over [MAX_NAME_WORDS] words are skipped. */
    fun fromCommitments(commitments: List<Commitment>): List<CalendarBirthday> =
        commitments.mapNotNull { commitment ->
            if (commitment.state == CommitmentState.CANCELLED) return@mapNotNull null
            val dueAt = commitment.dueAt ?: return@mapNotNull null
            val name = AppointmentTriggerSource.birthdayNameFrom(commitment.description)
                ?: return@mapNotNull null
            // Splits on runs of whitespace, so "Anna Maria de Vries" gives 4 words, which is over
            // 3, and is skipped.
            if (name.split("\\s+".toRegex()).size > MAX_NAME_WORDS) return@mapNotNull null
            // Example: 23:30 UTC on 14 March is 00:30 in Amsterdam, so it becomes "03-15".
            val date = Instant.ofEpochMilli(dueAt).atZone(AMSTERDAM).toLocalDate()
            CalendarBirthday(
                name,
                format(date.monthValue, date.dayOfMonth),
                "commit:${commitment.id}",
            )
        }.let(::dedupe)

    /** Keeps the first birthday per trimmed, lower-cased name and month-day. */
    fun dedupe(birthdays: List<CalendarBirthday>): List<CalendarBirthday> =
        birthdays.distinctBy {
            // The source id is ignored, so "Anna " and "anna" on the same month-day collapse into
            // one, while the same name on different days is kept twice.
            it.name.trim().lowercase(Locale.ROOT) to it.monthDay
        }

    // ── Android reader ────────────────────────────────────────────────────

    fun read(context: Context): List<CalendarBirthday> {
        // Calendars that are hidden or not syncing get no entry, so their events find no level and
        // are skipped.
        val access = HashMap<Long, Int>()
        // A null cursor throws instead of yielding an empty list.
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            ),
            "${CalendarContract.Calendars.VISIBLE} = 1 AND " +
                "${CalendarContract.Calendars.SYNC_EVENTS} = 1",
            null, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                access[cursor.getLong(0)] = cursor.getInt(1)
            }
        } ?: throw IllegalStateException("calendar query failed")

        val rows = ArrayList<CalendarRow>()
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events._ID,
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.RRULE,
            ),
            "${CalendarContract.Events.DELETED} = 0 AND " +
                "${CalendarContract.Events.RRULE} IS NOT NULL",
            null,
            // Stable order, so dedupe always keeps the same first row.
            "${CalendarContract.Events._ID} ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a title can yield no name, so they are skipped before any other
                // column is read.
                val title = cursor.getString(2) ?: continue
                val calendarId = cursor.getLong(1)
                // Rows whose calendar is unknown are skipped.
                rows += CalendarRow(
                    calendarId = calendarId,
                    eventId = cursor.getLong(0),
                    title = title,
                    dtstartMillis = cursor.getLong(3),
                    allDay = cursor.getInt(4) != 0,
                    timeZone = cursor.getString(5),
                    rrule = cursor.getString(6),
                    accessLevel = access[calendarId] ?: continue,
                )
            }
        } ?: throw IllegalStateException("calendar query failed")
        // The query has already removed deleted and non-recurring events; fromRows applies the
        // access, frequency and name filters.
        return fromRows(rows)
    }

    /**
     * All-day rows are read in UTC. Timed rows use their own zone, falling
     * back to Amsterdam when it is missing or invalid.
     */
    private fun monthDayOf(row: CalendarRow): String {
        // All-day start times are midnight UTC, so reading them in a zone behind UTC would shift 1
        // January back to 31 December.
        val zone = if (row.allDay) ZoneOffset.UTC
            else runCatching { ZoneId.of(row.timeZone) }.getOrDefault(AMSTERDAM)
        val date = Instant.ofEpochMilli(row.dtstartMillis).atZone(zone).toLocalDate()
        return format(date.monthValue, date.dayOfMonth)
    }

    /**
     * Month 3 and day 5 give "03-05"; Locale.ROOT keeps the digits ASCII, so keys compare equal in
     * dedupe.
     */
    private fun format(month: Int, day: Int) = "%02d-%02d".format(Locale.ROOT, month, day)
}
