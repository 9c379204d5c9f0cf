package com.pritevo.app.family.ui

import com.pritevo.app.family.net.WellnessReport
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Shared helpers for the per-day wellness check surfaces. Centralised so
 * the three-level traffic-light logic stays consistent across screens.
 */
object WellnessDays {

    enum class Level { GOOD, MODERATE, BAD }

    /**
     * Mood keywords treated as "minder goed". A good sleep night with a
     * low-mood day shows as moderate.
     *
     * Contains-checks rather than exact-match so that label variants
     * ("eenzaam-achtig") still classify correctly.
     */
    private val LOW_MOOD = listOf("verdriet", "sad", "somber", "eenzaam", "lonely", "niet_zo_lekker")

    fun isLowMood(wellbeing: String?): Boolean {
        // A missing mood answer never counts as low, so it cannot downgrade a day.
        if (wellbeing.isNullOrBlank()) return false
        val w = wellbeing.lowercase()
        return LOW_MOOD.any { w.contains(it) }
    }

    /**
     * Pick the representative report for each day represented in [history].
     *
     * Multiple check-ins per day collapse to one representative, with a
     * merge on the wellbeing field:
     *
     * - The latest report's sleep_quality and timestamps are kept.
     * - If the latest report doesn't have a wellbeing answer, the most
     *   recent report of the day that DOES have one fills the gap.
     *
     * Result is sorted oldest → newest by date.
     */
    fun perDay(
        history: List<WellnessReport>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<WellnessReport> =
        history
            .groupBy { dayOf(it.at, zone) }
            .toSortedMap()
            .values
            .map { dayReports ->
                val byTime = dayReports.sortedBy { it.at }
                // groupBy never makes an empty group, so last() cannot throw; with equal
                // timestamps the stable sort lets the report later in [history] win.
                val latest = byTime.last()
                if (latest.wellbeing == null) {
                    // Example: 08:00 with wellbeing "somber" and 20:00 without one yields the
                    // 20:00 report carrying "somber".
                    val withWellbeing = byTime.lastOrNull { it.wellbeing != null }
                    if (withWellbeing != null) latest.copy(wellbeing = withWellbeing.wellbeing)
                    else latest
                } else {
                    latest
                }
            }

    /**
     * The last [n] representative reports (with the wellbeing merge).
     * Returns the same ordering as [perDay].
     */
    fun lastDays(
        history: List<WellnessReport>,
        n: Int = 7,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<WellnessReport> =
        perDay(history, zone).takeLast(n)

    /**
     * Convert one WellnessReport into the traffic light:
     *  - GOOD      = goed/prima sleep AND no low mood
     *  - MODERATE  = niet_zo_goed sleep, or goed/prima sleep with a low mood
     *  - BAD       = any other sleep answer
     *
     * Sleep drives the base level; a low mood escalates an otherwise-good
     * day to moderate.
     */
    fun level(report: WellnessReport): Level {
        // Exact, case-sensitive match, unlike the mood check.
        val base = when (report.sleepQuality) {
            "goed", "prima" -> Level.GOOD
            "niet_zo_goed" -> Level.MODERATE
            else -> Level.BAD // "slecht" or anything unknown
        }
        // Low mood only lowers GOOD; it never moves a day to BAD.
        return if (base == Level.GOOD && isLowMood(report.wellbeing)) Level.MODERATE else base
    }

    /**
     * Days follow [zone]: epoch 0 is 1970-01-01 in UTC but 1969-12-31 five hours west of it, so
     * one report can fall on different days.
     */
    private fun dayOf(epochMs: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()
}
