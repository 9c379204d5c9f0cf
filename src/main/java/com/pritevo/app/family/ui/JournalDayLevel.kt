package com.pritevo.app.family.ui

import com.pritevo.app.family.net.DailyJournal
import com.pritevo.app.family.net.MedicationHistoryDayDto

/**
 * Overall level of a family-journal day.
 */
internal object JournalDayLevel {

    enum class Level { GOOD, ATTENTION, URGENT, NONE }

    /**
     * The overall level of one journal day. Missed doses can only raise the level that
     * follows from panics and the journal.
     *
     * @param journal the day's journal, null when not available
     * @param panicCount panic events that day
     * @param missedDoses missed medication doses that day
     */
    fun of(journal: DailyJournal?, panicCount: Int, missedDoses: Int = 0): Level {
        val fromWorkspace = when {
            panicCount > 0 -> Level.URGENT
            journal == null -> Level.NONE
            journal.overallStatus == "attention_recommended" ->
                // 2+ attention sections is meaningfully worse than 1
                if (journal.attentionSections.size >= 2) Level.URGENT else Level.ATTENTION
            journal.overallStatus == "normal" || journal.overallStatus == "rest" -> Level.GOOD
            // "insufficient_data" and anything unknown: no dot, not a confident green
            else -> Level.NONE
        }

        val fromHealth = when {
            missedDoses >= 2 -> Level.URGENT
            // Without this guard, a single missed dose would lower an URGENT day to ATTENTION.
            missedDoses >= 1 && fromWorkspace != Level.URGENT -> Level.ATTENTION
            else -> null
        }

        // A non-null health level replaces the workspace level. It can only raise it: GOOD or NONE
        // become ATTENTION on one miss.
        return fromHealth ?: fromWorkspace
    }

    /**
     * Missed doses for one day out of the history days.
     *
     * Without a `missed` value only days before [today] count their untaken scheduled doses;
     * doses of today or a later date are not missed yet.
     */
    fun missedOn(
        history: List<MedicationHistoryDayDto>,
        date: String,
        today: String,
    ): Int {
        val day = history.firstOrNull { it.date == date } ?: return 0
        val missed = day.missed
        return when {
            // An explicit missed count wins even for today or a later date.
            missed != null -> missed
            // Example: 3 scheduled and 1 taken give 2. Taken above scheduled gives 0, never a
            // negative count.
            date < today -> (day.scheduled - day.taken).coerceAtLeast(0)
            else -> 0
        }
    }
}
