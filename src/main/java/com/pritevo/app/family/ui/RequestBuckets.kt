package com.pritevo.app.family.ui

import com.pritevo.app.family.net.BridgeRequest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * "Vragen aan jouw naaste" voor de gezinsapp: de open bucket bevat
 * ALLEEN `pending` (open verzoek), de uitkomst leeft in Historiek.
 * Pure logica (geen UI) → unit-testbaar.
 */
object RequestBuckets {
    /** Open bucket: enkel `pending` (open verzoek), nieuwste eerst. */
    fun open(requests: List<BridgeRequest>): List<BridgeRequest> =
        requests.filter { it.resolution == "pending" }.sortedByDescending { it.at }

    /** Aantal geblokkeerde `scam`-verzoeken. */
    fun blockedScams(requests: List<BridgeRequest>): Int =
        requests.count { it.kind == "scam" && it.resolution == "scam" }

    /** Welke Historiek-tab een rij toont. */
    fun tabOf(r: BridgeRequest): HistoryTab =
        if (r.kind == "scam") HistoryTab.THREATS else HistoryTab.REQUESTS

    private fun matchesType(r: BridgeRequest, type: HistoryType): Boolean = when (type) {
        HistoryType.ALL -> true
        HistoryType.SOS -> r.kind == "sos"
        HistoryType.MESSAGE -> r.kind == "message"
        HistoryType.NO_RESPONSE -> r.kind == "no_response"
        // These three match on resolution alone, whatever the kind.
        HistoryType.BLOCKED -> r.resolution == "scam"
        HistoryType.WAS_ME -> r.resolution == "was_me"
        HistoryType.EXPIRED -> r.resolution == "expired"
    }

    /** Dagvenster-filter: de laatste [HistoryRange.days] dagen t/m vandaag; zonder dagen alles. */
    private fun matchesRange(r: BridgeRequest, range: HistoryRange, nowMs: Long, zone: ZoneId): Boolean {
        val days = range.days ?: return true
        // Both instants become calendar dates in the given zone, so the window follows local
        // midnight rather than 24-hour blocks.
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val day = Instant.ofEpochMilli(r.at).atZone(zone).toLocalDate()
        // Inclusive on both ends: with days = 7 and today the 10th, the 3rd through the 10th are
        // kept, eight dates. Rows dated after today fall outside.
        return !(day.isBefore(today.minusDays(days)) || day.isAfter(today))
    }

    /**
     * Zoekvak op naam, nummer, bericht, categorie en route (kanaal).
     */
    private fun matchesQuery(r: BridgeRequest, query: String): Boolean {
        // Surrounding spaces are ignored and matching is case-insensitive. A blank query matches
        // every row.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return true
        // Null fields are skipped, so a row matches when any present field contains the query.
        return listOfNotNull(
            r.senderName,
            r.senderPhone,
            r.hostMessage,
            r.sosMessage,
            r.category,
            r.channel,
        ).any { it.lowercase().contains(q) }
    }

    /**
     * De gefilterde / doorzoekbare historiek van één tab (nieuwste eerst):
     * zoekvak + datakiezer + typekeuze. `pending` en `test` horen nooit thuis
     * op de historiek. De typekeuze filtert enkel wanneer ze bij [tab] hoort.
     */
    fun history(
        requests: List<BridgeRequest>,
        tab: HistoryTab,
        query: String,
        range: HistoryRange,
        type: HistoryType,
        nowMs: Long,
        zone: ZoneId,
    ): List<BridgeRequest> =
        requests.asSequence()
            .filter { it.resolution != "pending" && it.kind != "test" }
            .filter { tabOf(it) == tab }
            .filter { type.tab != tab || matchesType(it, type) }
            .filter { matchesRange(it, range, nowMs, zone) }
            .filter { matchesQuery(it, query) }
            .sortedByDescending { it.at }
            .toList()
}
