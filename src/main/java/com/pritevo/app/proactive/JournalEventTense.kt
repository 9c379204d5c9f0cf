/*
 * Compares an ISO calendar date with the day an epoch-millisecond instant falls on in a zone,
 * yielding a tense and its lowercase wire string.
 */
package com.pritevo.app.proactive

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object JournalEventTense {

    fun of(
        eventDateIso: String?,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): EventTense {
        // Null or unparseable input makes parse throw; runCatching turns that into UNKNOWN.
        val eventDay = runCatching { LocalDate.parse(eventDateIso) }.getOrNull()
            ?: return EventTense.UNKNOWN
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Equal days match neither check, giving TODAY.
        return when {
            eventDay.isBefore(today) -> EventTense.PAST
            eventDay.isAfter(today) -> EventTense.FUTURE
            else -> EventTense.TODAY
        }
    }

    /** Wire value for [tense]; null when the tense is unknown. */
    fun wireValue(tense: EventTense): String? = when (tense) {
        EventTense.PAST -> "past"
        EventTense.TODAY -> "today"
        EventTense.FUTURE -> "future"
        EventTense.UNKNOWN -> null
    }
}
