package com.pritevo.app.health

import android.content.SharedPreferences
import java.time.LocalDate

/**
 * Estado del contador + cola de días pendientes, persistido en SharedPreferences. Aplica
 * [StepDay.update] bajo lock y anota en la cola el día cerrado si lo hubo.
 */
object StepDayStore {

    private const val DAY = "sd_day"
    private const val BASE = "sd_base"
    private const val CARRIED = "sd_carried"
    private const val LAST = "sd_last"
    private const val PENDING = "sd_pending"

    fun load(prefs: SharedPreferences): StepDayState {
        // An unparseable stored date reads as null, so the next update starts over.
        val day = prefs.getString(DAY, null)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        return StepDayState(
            day = day,
            base = prefs.getLong(BASE, 0),
            carried = prefs.getLong(CARRIED, 0),
            last = prefs.getLong(LAST, 0),
        )
    }

    /**
     * Avanza el contador con [sensor], persiste el estado y anota el día cerrado en la cola durable.
     * La lectura, el merge y la escritura se hacen en exclusiva.
     */
    @Synchronized
    fun apply(prefs: SharedPreferences, sensor: Long, today: LocalDate): StepDayUpdate {
        // Load, update and write run under this object's lock, which serializes callers in this
        // process only.
        val update = StepDay.update(load(prefs), sensor, today)
        val edit = prefs.edit()
            .putString(DAY, update.state.day?.toString())
            .putLong(BASE, update.state.base)
            .putLong(CARRIED, update.state.carried)
            .putLong(LAST, update.state.last)
        if (update.finished != null) {
            // An already queued day is overwritten with the new count. Only the 14 latest days are
            // kept, so older unsent days are dropped.
            edit.putString(PENDING, encode(pending(prefs) + (update.finished.day to update.finished.steps)))
        }
        // `apply` updates the in-memory values at once, so the next `load` sees this state before
        // the disk write ends.
        edit.apply()
        return update
    }

    /** Días cerrados aún sin enviar al servidor (cola durable). */
    fun pending(prefs: SharedPreferences): Map<LocalDate, Int> {
        // A missing value gives one empty part, which the size check drops.
        val raw = prefs.getString(PENDING, null) ?: ""
        return raw.split(";").mapNotNull { part ->
            val parts = part.split("=")
            if (parts.size != 2) return@mapNotNull null
            // Malformed entries are skipped instead of discarding the whole queue.
            runCatching { LocalDate.parse(parts[0]) to parts[1].toInt() }.getOrNull()
        }.toMap()
    }

    /** Quita de la cola el día ya enviado. */
    @Synchronized
    fun markSent(prefs: SharedPreferences, day: LocalDate) {
        // Removing a day that is not queued just rewrites the queue trimmed to 14.
        prefs.edit().putString(PENDING, encode(pending(prefs) - day)).apply()
    }

    /**
     * Serializa la cola ordenada por día, quedándose con los 14 más recientes.
     */
    private fun encode(m: Map<LocalDate, Int>): String =
        m.entries.sortedBy { it.key }.takeLast(14).joinToString(";") { "${it.key}=${it.value}" }
}
