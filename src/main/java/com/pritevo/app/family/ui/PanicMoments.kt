package com.pritevo.app.family.ui

import com.pritevo.app.family.net.JournalDay
import com.pritevo.app.family.net.JournalEvent

/**
 * Haalt de samenvattingen van paniek-events per dag uit het journaal.
 */
object PanicMoments {
    /** Het event-type van een paniekaanval in het journaal. */
    const val EVENT_TYPE = "paniekaanval"

    /**
     * De niet-lege, getrimde samenvattingen van de paniek-events op [date], in journaalvolgorde.
     */
    fun summariesOn(days: List<JournalDay>, date: String): List<String> =
        days.filter { it.date == date }
            .flatMap { it.events }
            .filter { it.eventType == EVENT_TYPE && it.summary.isNotBlank() }
            .map { it.summary.trim() }
}
