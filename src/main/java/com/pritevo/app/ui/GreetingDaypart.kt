package com.pritevo.app.ui

/**
 * Time-of-day filtering for greeting variants: a variant is dropped only when
 * its own wording commits to a time of day that does not fit the hour.
 */
object GreetingDaypart {

    /**
     * Phrases that only fit the morning. Matched as case-insensitive substrings.
     */
    private val MORNING_ONLY = listOf(
        "nieuwe dag",
        "vandaag op het programma",
        "vandaag speelt",
        "vandaag mee helpen",
    )

    /** Phrases that never fit the night. */
    private val NOT_AT_NIGHT = listOf("vannacht")

    /** Morning: 05:00-12:00. */
    fun isMorning(hour: Int): Boolean = hour in 5..11

    /** Night: 23:00-05:00. */
    fun isNight(hour: Int): Boolean = hour !in 5..22

    /**
     * Filters [variants] to those that fit [hour], falling back to the full set when
     * nothing survives, so the result is never empty unless [variants] is.
     */
    fun usable(variants: List<String>, hour: Int): List<String> {
        // At hour 14, morning-only phrases are dropped and "vannacht" is kept. At hour 23, both
        // are dropped. At hour 8, both are kept.
        val filtered = variants.filter { line ->
            val lower = line.lowercase()
            !(!isMorning(hour) && MORNING_ONLY.any { it in lower }) &&
                !(isNight(hour) && NOT_AT_NIGHT.any { it in lower })
        }
        // If every variant is dropped, all of them are returned unfiltered.
        return filtered.ifEmpty { variants }
    }
}
