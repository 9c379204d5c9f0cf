package com.pritevo.app.memory

/** A birthday with the key of the source it came from. */
data class CalendarBirthday(
    val name: String,
    val monthDay: String,
    val sourceKey: String,
)
