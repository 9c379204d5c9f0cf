package com.pritevo.app.agenda

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.pritevo.app.proactive.AppointmentTriggerSource
import java.util.TimeZone

/**
 * The only component that touches the system calendar.
 *
 * Every operation checks the [READ_CALENDAR]/[WRITE_CALENDAR] grants first and degrades to a
 * no-op / empty list without them.
 */
object CalendarSync {

    /** Default duration of an event (1 hour) when no later end time is given. */
    private const val DEFAULT_DURATION_MS = 60 * 60 * 1000L

    fun isGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The id of the calendar to write to: the first writable one whose account type is not
     * `LOCAL`, otherwise the first writable one. `null` if there is no writable calendar or no grant.
     */
    private fun writableCalendarId(context: Context): Long? {
        if (!isGranted(context)) return null
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_TYPE,
        )
        // A null cursor falls through to return null.
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
            val accType = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE)
            var firstId: Long? = null
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                val type = cursor.getString(accType)
                if (firstId == null) firstId = id
                // A null ACCOUNT_TYPE also differs from LOCAL, so that calendar is returned. A
                // synced calendar wins over a local one, even if the local one comes first.
                if (type != CalendarContract.ACCOUNT_TYPE_LOCAL) return id
            }
            return firstId // only local calendars, so the first one
        }
        return null
    }

    /**
     * Insert an event for [title] at [whenEpochMillis]; an optional [endEpochMillis] later than
     * the start bounds the event end, otherwise [DEFAULT_DURATION_MS]. Returns the new event id,
     * or `null` on no grant, no calendar, or an error.
     */
    fun insertEvent(
        context: Context,
        title: String,
        whenEpochMillis: Long,
        endEpochMillis: Long? = null,
    ): Long? {
        val calendarId = writableCalendarId(context) ?: return null
        // An end equal to or before the start is ignored. For example, start 10:00 and end 09:00
        // gives an event from 10:00 to 11:00.
        val eventEnd = if (endEpochMillis != null && endEpochMillis > whenEpochMillis) {
            endEpochMillis
        } else {
            whenEpochMillis + DEFAULT_DURATION_MS
        }
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, whenEpochMillis)
            put(CalendarContract.Events.DTEND, eventEnd)
            // The calendar provider requires a time zone on insert; the device default zone is
            // used.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            put(CalendarContract.Events.DESCRIPTION, "Toegevoegd door Narea")
        }
        // Any provider exception, such as a permission revoked after the check, becomes null
        // instead of propagating.
        return runCatching {
            context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                ?.let { ContentUris.parseId(it) }
        }.getOrNull()
    }

    /**
     * Set the end time of an already-inserted event (title + start identify it). Returns `false`
     * on an error, no matching event, or `end <= start`.
     */
    fun updateEventEnd(
        context: Context,
        title: String,
        whenEpochMillis: Long,
        endEpochMillis: Long,
    ): Boolean {
        // Same rule as insertEvent: the end must be strictly after the start.
        if (endEpochMillis <= whenEpochMillis) return false
        val values = ContentValues().apply {
            put(CalendarContract.Events.DTEND, endEpochMillis)
        }
        return runCatching {
            // Matches the exact title and the DTSTART millis (bound as a string). Every event with
            // that pair is changed, and the result is true if at least one row was.
            context.contentResolver.update(
                CalendarContract.Events.CONTENT_URI,
                values,
                "${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.DTSTART} = ?",
                arrayOf(title, whenEpochMillis.toString()),
            ) > 0
        }.getOrDefault(false)
    }

    /** A single event read from the system calendar. [whenEpochMillis] = the start in epoch milliseconds. */
    data class CalendarEvent(val title: String, val whenEpochMillis: Long)

    /**
     * The instances in the calendar from *now* until [withinDays] ahead, in start order.
     *
     * An all-day instance is only taken over when
     * [com.pritevo.app.proactive.AppointmentTriggerSource.birthdayNameFrom] recognises it as a birthday.
     * Returns an empty list on no grant, on an error, or when nothing is found.
     */
    fun upcomingEvents(context: Context, withinDays: Int): List<CalendarEvent> {
        if (!isGranted(context)) return emptyList()
        val now = System.currentTimeMillis()
        /**
         * The arithmetic runs in Long, so a large withinDays cannot overflow Int. For example, 1
         * day is 86,400,000 ms.
         */
        val end = now + withinDays * 24L * 60L * 60L * 1000L
        /**
         * The Instances URI takes the window's begin and end millis as path segments and expands
         * recurring events into separate instances.
         */
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .appendPath(now.toString())
            .appendPath(end.toString())
            .build()
        val projection = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.ALL_DAY,
        )
        val out = mutableListOf<CalendarEvent>()
        /**
         * Exceptions are swallowed. Rows already added to out before the failure stay in the
         * returned list.
         */
        runCatching {
            context.contentResolver.query(uri, projection, null, null, "${CalendarContract.Instances.BEGIN} ASC")
                ?.use { cursor ->
                    val titleCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
                    val beginCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
                    val allDayCol = cursor.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY)
                    while (cursor.moveToNext()) {
                        val title = cursor.getString(titleCol)
                        // Instances with a null or blank title are never returned.
                        if (!title.isNullOrBlank()) {
                            // ALL_DAY is stored as an integer flag, where any non-zero value means
                            // all-day.
                            val allDay = cursor.getInt(allDayCol) != 0
                            // An all-day hit is skipped unless it is a birthday (see kdoc).
                            if (!allDay || AppointmentTriggerSource.birthdayNameFrom(title) != null) {
                                out += CalendarEvent(title, cursor.getLong(beginCol))
                            }
                        }
                    }
                }
        }
        return out
    }
}
