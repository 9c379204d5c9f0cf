package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The report half of [LapsedCheckLog]: one short line in the household journal on return home.
 */
object LapsedCheckReport {

    /** journal.event_type of the report line. */
    const val JOURNAL_EVENT_TYPE = "checks_lapsed_while_away"

    /** TriggerSourceType → Dutch phrase. Types with no entry are left out of the report. */
    private val LABELS = mapOf(
        TriggerSourceType.MEAL_CHECK to "de maaltijdcheck",
        TriggerSourceType.HYDRATION_CHECK to "de drinkcheck",
        TriggerSourceType.HYDRATION_PATTERN_CHECK to "de drinkcheck",
        TriggerSourceType.SLEEP_CHECK to "de slaapcheck",
        TriggerSourceType.MORNING_WELLNESS_CHECKIN to "de ochtendcheck",
        TriggerSourceType.ACTIVITY_SUGGESTION to "een beweegsuggestie",
        TriggerSourceType.JOURNAL_PATTERN to "een vraag uit het familiejournaal",
        TriggerSourceType.JOURNAL_FOLLOWUP to "een vervolgvraag uit het familiejournaal",
        TriggerSourceType.DAY_START to "het dagoverzicht",
    )

    /** e.g. "Niet thuis van 19:10 tot 22:40. Deze vragen zijn daarom niet gesteld: de maaltijdcheck
     *  en een beweegsuggestie." Null when no labelled check lapsed. */
    fun summarise(awayFrom: Long, homeAt: Long, lapsed: List<TriggerSourceType>, zone: ZoneId = ZoneId.systemDefault()): String? {
        val counted = LinkedHashMap<String, Int>()
        // LinkedHashMap keeps labels in first-lapse order. Types sharing a label are counted
        // together, e.g. MEAL, HYDRATION, HYDRATION_PATTERN, MEAL gives "de maaltijdcheck (2x) en
        // de drinkcheck (2x)".
        lapsed.mapNotNull { LABELS[it] }.forEach { counted[it] = (counted[it] ?: 0) + 1 }
        if (counted.isEmpty()) return null
        val parts = counted.map { (label, n) -> if (n > 1) "$label (${n}x)" else label }
        val list = when {
            parts.size == 1 -> parts.first()
            else -> parts.dropLast(1).joinToString(", ") + " en " + parts.last()
        }
        return "Niet thuis van ${clock(awayFrom, zone)} tot ${clock(homeAt, zone)}. " +
            "Deze vragen zijn daarom niet gesteld: $list."
    }

    /** Build the line and, once the backend accepted it, drop the reported entries. */
    suspend fun report(context: Context, awayFrom: Long, homeAt: Long) {
        val log = LapsedCheckLog.read(context)
        val lapsed = LapsedCheckLog.within(log, awayFrom, homeAt)
        // A window holding only unlabelled types is pruned without reporting.
        val summary = summarise(awayFrom, homeAt, lapsed) ?: run {
            // Nothing to report: still clear the window's entries.
            LapsedCheckLog.prune(context, awayFrom, homeAt)
            return
        }
        // Without a household id the entries stay in the log.
        val householdId = HouseholdSession.householdId(context) ?: return
        val api = NareaApi()
        api.deviceToken = HouseholdSession.deviceToken(context)
        // If the call fails, nothing is pruned and the entries stay in the log.
        runCatching { api.addJournalEvent(householdId, JOURNAL_EVENT_TYPE, summary) }
            .onSuccess {
                // This prunes every timestamped line in the window, including unlabelled types and
                // unreadable type names.
                LapsedCheckLog.prune(context, awayFrom, homeAt)
                Log.i("Presence", "lapsed checks reported: ${lapsed.size}")
            }
    }

    private val HHMM = DateTimeFormatter.ofPattern("HH:mm")
    private fun clock(at: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(at).atZone(zone).toLocalTime().format(HHMM)
}
