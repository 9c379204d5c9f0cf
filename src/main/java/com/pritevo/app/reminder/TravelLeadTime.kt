/*
 * Works out how many minutes before an event a reminder should fire, by checking the lowercased
 * title for Dutch keyword substrings; two predicates run the alarm and medical checks on their
 * own.
 */
package com.pritevo.app.reminder

object TravelLeadTime {
    private val DOCTOR_KEYWORDS = listOf(
        "dokter", "huisarts", "tandarts", "arts", "ziekenhuis", "kliniek",
        "fysio", "fysiotherapeut", "apotheek", "specialist", "oogarts", "tandarts",
    )
    private val ERRAND_KEYWORDS = listOf(
        "winkel", "supermarkt", "boodschappen", "markt", "bakker", "kapper", "bibliotheek",
    )
    private val ALARM_KEYWORDS = listOf("alarm", "wekker")

    private const val DEFAULT_LEAD_MINUTES = 15
    private const val DOCTOR_LEAD_MINUTES = 30
    private const val ERRAND_LEAD_MINUTES = 15
    private const val ALARM_LEAD_MINUTES = 0

    fun leadMinutesFor(title: String): Int {
        val t = title.lowercase()
        return when {
            // Alarm is checked first, so a title matching several lists takes the earliest branch,
            // e.g. "Wekker tandarts" gives 0, not 30.
            ALARM_KEYWORDS.any { t.contains(it) } -> ALARM_LEAD_MINUTES
            DOCTOR_KEYWORDS.any { t.contains(it) } -> DOCTOR_LEAD_MINUTES
            ERRAND_KEYWORDS.any { t.contains(it) } -> ERRAND_LEAD_MINUTES
            else -> DEFAULT_LEAD_MINUTES
        }
    }

    fun isAlarm(title: String): Boolean {
        val t = title.lowercase()
        return ALARM_KEYWORDS.any { t.contains(it) }
    }

    fun isMedical(title: String): Boolean {
        val t = title.lowercase()
        // A substring match, so a keyword inside a longer word also counts as medical.
        return DOCTOR_KEYWORDS.any { t.contains(it) }
    }
}
