package com.pritevo.app.medication

import android.content.Context
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Per-medication activation instants (epoch millis), cached in shared preferences and keyed
 * by medication id.
 */
object MedicationStartTimes {

    private const val PREFS = "medication_start_at"

    /** Replace the cache with the given activations. */
    fun record(context: Context, startAtById: Map<Int, Long>) {
        // Clearing first makes this a full replacement, so ids missing from the map lose their
        // stored instant.
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear()
        for ((id, atMillis) in startAtById) editor.putLong(id.toString(), atMillis)
        editor.apply()
    }

    /** The stored activation instant in [zone], or null when none is stored. */
    fun startAt(context: Context, medicationId: Int, zone: ZoneId = ZoneId.systemDefault()): LocalDateTime? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val millis = if (prefs.contains(medicationId.toString())) {
            // Returns null for an absent key instead of the 0 default.
            prefs.getLong(medicationId.toString(), 0L).takeIf { prefs.contains(medicationId.toString()) }
        } else null
        // The wall-clock result depends on the zone at read time.
        return millis?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime() }
    }
}
