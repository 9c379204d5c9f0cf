package com.pritevo.app.proactive

import kotlin.math.max

/**
 * Bepaalt tot wanneer de host niet gestoord wil worden. Een opgegeven
 * eindtijd geldt alleen als die plausibel is; anders geldt een standaard
 * van 12 uur.
 */
object HostQuietRequest {

    /** De opgegeven eindtijd als die een plausibel rustvenster is, anders `null`. */
    fun restEndsAt(now: Long, statedEndAt: Long?): Long? =
        statedEndAt?.takeIf { isPlausibleRestWindow(it, now) }

    /** De opgegeven eindtijd als die plausibel is, anders 12 uur na [now]. */
    fun endsAt(now: Long, statedEndAt: Long?): Long {
        val capped = statedEndAt?.takeIf { isPlausibleQuietWindow(it, now) }
        if (capped != null) return capped
        // 43_200_000 ms is 12 hours.
        return now + 43_200_000L
    }

    /**
     * Zoals [endsAt], maar zonder plausibele opgegeven eindtijd wordt ook de
     * laatste nog lopende eindtijd uit [existingActiveHostEnds] meegenomen.
     */
    fun endsAtWithExisting(now: Long, statedEndAt: Long?, existingActiveHostEnds: List<Long>): Long {
        val capped = statedEndAt?.takeIf { isPlausibleQuietWindow(it, now) }
        if (capped != null) return capped
        // Only ends still in the future count; with none, 0 lets the 12-hour default win.
        val fromExisting = existingActiveHostEnds.filter { it > now }.maxOrNull() ?: 0L
        // An active quiet end later than 12 hours from now is kept rather than shortened.
        return max(fromExisting, now + 43_200_000L)
    }
}
