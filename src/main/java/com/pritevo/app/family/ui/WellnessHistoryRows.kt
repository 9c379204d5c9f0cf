/*
 * Builds the list of daily wellness-history rows, one per local day, running from today back to
 * the earliest day that has either a report or a meaningful server morning-check record. Reports
 * come from WellnessDays.perDay and are keyed by their local date in the given zone. Server
 * records are parsed by date and kept only when they were asked or carry a reason. Each day
 * without a report becomes a row whose missed reason comes from the server record, or from
 * missedReasonOf.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.family.net.MorningCheckDayDto
import com.pritevo.app.family.net.WellnessReport
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Reden waarom een dag geen check-in heeft. */
internal fun missedReasonOf(code: String?): MissedCheckReason = when (code) {
    "telefoon_bezet" -> MissedCheckReason.TELEFOON_BEZET
    "venster_verlopen" -> MissedCheckReason.VENSTER_VERLOPEN
    "niet_aangeboden" -> MissedCheckReason.NOT_OFFERED
    "niet_thuis" -> MissedCheckReason.NIET_THUIS
    "rust" -> MissedCheckReason.RUST
    "huisregel" -> MissedCheckReason.HUISREGEL
    else -> MissedCheckReason.NOT_ASKED
}

/** Reden van de server voor vandaag, alleen als er niet gevraagd is en er een reden is. */
internal fun morningCheckTodayReason(today: MorningCheckDayDto?): MissedCheckReason? =
    if (today == null || today.asked || today.reason == null) null else missedReasonOf(today.reason)

/** Eén rij per dag, van vandaag terug tot de eerste bekende dag; vandaag zonder rapport wordt overgeslagen. */
internal fun wellnessHistoryRows(
    history: List<WellnessReport>,
    today: LocalDate = LocalDate.now(ZoneId.systemDefault()),
    zone: ZoneId = ZoneId.systemDefault(),
    morningChecks: List<MorningCheckDayDto> = emptyList(),
): List<WellnessHistoryRow> {
    val perDay = WellnessDays.perDay(history, zone)
    // associateBy keeps the last report when two fall on the same local day.
    val reportByDay = perDay.associateBy { localDay(it.at, zone) }
    // Records with an unparseable day are dropped, and a repeated date keeps its last record;
    // records neither asked nor with a reason are removed so they cannot move the start of the
    // range.
    val backendByDay = morningChecks
        .mapNotNull { d -> runCatching { LocalDate.parse(d.day) to d }.getOrNull() }
        .toMap()
        .filterValues { it.asked || it.reason != null }
    // The union lets a day known only to the server set the earliest row.
    val reportDays = reportByDay.keys + backendByDay.keys
    if (reportDays.isEmpty()) return emptyList()
    val firstReported = reportDays.min()

    val rows = mutableListOf<WellnessHistoryRow>()
    var d = today
    // The range includes firstReported; if today is before it, the loop never runs and the result
    // is empty.
    while (!d.isBefore(firstReported)) {
        val report = reportByDay[d]
        when {
            report != null -> rows.add(WellnessHistoryRow(dateKey = d.toString(), epochMs = report.at, report = report, missedReason = null))
            // Today without a report falls through both branches and adds no row.
            d != today -> {
                val backend = backendByDay[d]
                rows.add(
                    WellnessHistoryRow(
                        dateKey = d.toString(),
                        epochMs = d.atStartOfDay(zone).toInstant().toEpochMilli(),
                        report = null,
                        missedReason = when {
                            // A day with no kept server record, e.g. a gap between two reports, is
                            // NOT_ASKED.
                            backend == null -> MissedCheckReason.NOT_ASKED
                            // The server asked but no report exists; otherwise the code is mapped,
                            // and unknown codes become NOT_ASKED.
                            backend.asked -> MissedCheckReason.NO_ANSWER
                            else -> missedReasonOf(backend.reason)
                        },
                    ),
                )
            }
        }
        d = d.minusDays(1)
    }
    return rows
}

/**
 * The same instant can land on different dates in different zones, so the zone must match the one
 * used for today.
 */
private fun localDay(ms: Long, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
