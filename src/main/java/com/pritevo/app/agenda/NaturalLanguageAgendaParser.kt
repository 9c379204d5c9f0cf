package com.pritevo.app.agenda

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

/**
 * Lichte client-side parser voor afspraken in NL- en EN-notatie.
 * Dekt datums (morgen/overmorgen/vandaag/vanmorgen/vanmiddag/vanavond + maandag..zondag,
 * tomorrow/today + monday..sunday) en tijden zoals "14:30", "14.30", "14u30" en "om 14 uur".
 * Een datum zonder tijd krijgt 09:00. Geeft null als niet voldoende herkend kan worden.
 */
object NaturalLanguageAgendaParser {
    private val WEEKDAYS = mapOf(
        "maandag" to DayOfWeek.MONDAY, "monday" to DayOfWeek.MONDAY,
        "dinsdag" to DayOfWeek.TUESDAY, "tuesday" to DayOfWeek.TUESDAY,
        "woensdag" to DayOfWeek.WEDNESDAY, "wednesday" to DayOfWeek.WEDNESDAY,
        "donderdag" to DayOfWeek.THURSDAY, "thursday" to DayOfWeek.THURSDAY,
        "vrijdag" to DayOfWeek.FRIDAY, "friday" to DayOfWeek.FRIDAY,
        "zaterdag" to DayOfWeek.SATURDAY, "saturday" to DayOfWeek.SATURDAY,
        "zondag" to DayOfWeek.SUNDAY, "sunday" to DayOfWeek.SUNDAY,
    )
    /**
     * The separator ":", "." or "u" accepts "14:30", "14.30" and "14u30". Minutes must be exactly
     * two digits.
     */
    private val HHMM = Regex("""\b(\d{1,2})[:.u](\d{2})\b""")
    private val OM_UUR = Regex("""\bom (\d{1,2})\s*uur\b""")

    // ── Narratief vs. intentie ───────────────────────────────────────────────────
    // Verleden-cues gelden altijd als narratief, ook met expliciete tijd;
    // zachte cues alleen wanneer er geen tijd herkend is.
    private val SOFT_NARRATIVE_CUES = listOf(
        "ik voel", "ik denk", "ik hoop", "ik geloof", "ik vind", "ik weet", "ik ben"
    )
    private val PAST_NARRATIVE_CUES = listOf(
        "ik was", "we hebben", "we waren", "ze zei", "hij zei", "zei dat",
        "gisteren", "eergisteren", "yesterday",
        "geweest", "gehad"
    )

    /**
     * Returns null for narrative text, or when neither a date nor a time is found. A missing date
     * becomes today and a missing time becomes 09:00.
     */
    fun parse(text: String, now: LocalDateTime = LocalDateTime.now()): ParsedAgenda? {
        val lower = text.lowercase()
        // The time is parsed first because the soft-cue check only applies when no time was found.
        val parsedTime = parseTime(lower)

        // Narratieve zinnen leveren geen afspraak op.
        if (pastNarrativeDetected(lower)) return null
        if (parsedTime == null && softNarrativeDetected(lower)) return null

        val parsedDate = parseDate(lower, now.toLocalDate())
        if (parsedTime == null && parsedDate == null) return null
        val day = parsedDate ?: now.toLocalDate()
        val time = parsedTime ?: LocalTime.of(9, 0)
        val title = cleanTitle(text).ifBlank { "Afspraak" }
        return ParsedAgenda(title, LocalDateTime.of(day, time))
    }

    /** true als de invoer een verleden-verwijzende narratieve zin is (geen toekomstige intentie). */
    private fun pastNarrativeDetected(lower: String): Boolean =
        PAST_NARRATIVE_CUES.any { lower.contains(it) }

    /** true als de invoer een zachte persoonlijke-gevoel-cue bevat (alleen narratief als er geen tijd is). */
    private fun softNarrativeDetected(lower: String): Boolean =
        SOFT_NARRATIVE_CUES.any { lower.contains(it) }

    private fun parseTime(lower: String): LocalTime? {
        val m = HHMM.find(lower)
        if (m != null) {
            val h = m.groupValues[1].toInt(); val mi = m.groupValues[2].toInt()
            // Out-of-range values such as "25:00" are skipped, and the "om .. uur" form is tried
            // next.
            if (h in 0..23 && mi in 0..59) return LocalTime.of(h, mi)
        }
        val u = OM_UUR.find(lower)
        if (u != null) {
            val h = u.groupValues[1].toInt()
            if (h in 0..23) return LocalTime.of(h, 0)
        }
        return null
    }

    /**
     * A weekday uses nextOrSame, so naming today's weekday gives today, e.g. "maandag" on a
     * Monday.
     */
    private fun parseDate(lower: String, today: LocalDate): LocalDate? {
        // Order matters: "overmorgen" and "vanmorgen" both contain "morgen", so they must be
        // checked before the plain "morgen" check.
        if (lower.contains("overmorgen")) return today.plusDays(2)
        if (lower.contains("vanmorgen") || lower.contains("vanmiddag") || lower.contains("vanavond")) return today
        if (lower.contains("morgen") || lower.contains("tomorrow")) return today.plusDays(1)
        if (lower.contains("vandaag") || lower.contains("today")) return today
        // De eerst genoemde weekdag in de tekst bepaalt de datum.
        WEEKDAYS.entries.map { e -> val i = lower.indexOf(e.key); if (i >= 0) i to e.value else null }
            .filterNotNull().minByOrNull { it.first }
            ?.let { return today.with(TemporalAdjusters.nextOrSame(it.second)) }
        return null
    }

    private fun cleanTitle(text: String): String {
        var t = text
        t = HHMM.replace(t, "")
        t = OM_UUR.replace(t, "")
        for (w in listOf("overmorgen", "vanmorgen", "vanmiddag", "vanavond", "morgen",
                "tomorrow", "vandaag", "today") + WEEKDAYS.keys) {
            // The match ignores case because the original text is cleaned, not the lowercased
            // copy. Word boundaries keep "morgen" from matching inside "overmorgen".
            t = Regex("(?i)\\b$w\\b").replace(t, "")
        }
        // Replaced with a space so neighbouring words don't join. The next line collapses the
        // extra spaces.
        t = Regex("(?i)\\b(om|op|de|het|een)\\b").replace(t, " ")
        t = t.replace(Regex("\\s+"), " ").trim()
        return t.replaceFirstChar { it.uppercase() }
    }
}
