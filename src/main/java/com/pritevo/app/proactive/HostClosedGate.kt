package com.pritevo.app.proactive

import android.content.Context
import androidx.core.content.edit

/**
 * Onthoudt welke triggers de host zojuist heeft afgesloten, zodat die
 * binnen [WINDOW_MS] worden overgeslagen.
 */
object HostClosedGate {

    private const val PREFS = "narea_host_closed"

    /** Hoelang een afsluiting nawerkt: 30 minuten. */
    const val WINDOW_MS = 30L * 60L * 1000L

    /** Of een trigger die op [closedAt] is afgesloten op [now] nog overgeslagen moet worden. */
    fun shouldSkip(closedAt: Long?, now: Long): Boolean =
        closedAt != null &&
            now >= closedAt &&
            (now - closedAt) < WINDOW_MS

    fun recordClosed(context: Context, triggerIds: List<String>, now: Long = System.currentTimeMillis()) {
        if (triggerIds.isEmpty()) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // commit = true writes to disk before returning, rather than in the background.
        prefs.edit(commit = true) {
            // Verlopen afsluitingen opruimen.
            for ((key, value) in prefs.all) {
                // Drops entries whose window has passed or whose time lies after now; non-Long
                // values stay.
                if (value is Long && !shouldSkip(value, now)) remove(key)
            }
            triggerIds.forEach { putLong(it, now) }
        }
    }

    fun closedByHost(context: Context, triggerId: String, now: Long = System.currentTimeMillis()): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The contains check keeps the 0L default out, so an unrecorded id gives null and is never
        // skipped.
        return shouldSkip(
            closedAt = prefs.getLong(triggerId, 0L).takeIf { prefs.contains(triggerId) },
            now = now
        )
    }
}
