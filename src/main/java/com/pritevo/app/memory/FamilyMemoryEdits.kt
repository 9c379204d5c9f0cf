package com.pritevo.app.memory

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Memory edits made on a family phone (add a fact, a relation or a date; delete a memory) and
 * how they reach the host's own store.
 */
object FamilyMemoryEdits {

    private val SPOKEN_DAY_MONTH = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("nl"))

    /** A stored "MM-DD" as it is said: "05-03" gives "3 mei"; a malformed key comes back as is. */
    fun spokenDate(monthDay: String): String {
        val md = MemoryDates.parseMonthDay(monthDay) ?: return monthDay
        // Rendered in a leap year so 02-29 stays a valid date.
        return md.atYear(2024).format(SPOKEN_DAY_MONTH)
    }
}
