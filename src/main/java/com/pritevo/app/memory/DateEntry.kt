package com.pritevo.app.memory

/**
 * An important date. [dayMonthText] is the day and month as shown ("3 mei", blank when the row
 * has none); [fromFamily] marks a date the family entered.
 */
data class DateEntry(val memory: CanonicalMemory, val dayMonthText: String, val fromFamily: Boolean)
