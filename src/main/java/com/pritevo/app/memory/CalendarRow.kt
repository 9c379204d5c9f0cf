package com.pritevo.app.memory

/**
 * Raw calendar event input. [accessLevel] is the access level of the row's
 * calendar; [rrule] null means a one-off event.
 */
data class CalendarRow(
    val calendarId: Long,
    val eventId: Long,
    val title: String,
    val dtstartMillis: Long,
    val allDay: Boolean,
    val timeZone: String?,
    val rrule: String?,
    val accessLevel: Int,
)
