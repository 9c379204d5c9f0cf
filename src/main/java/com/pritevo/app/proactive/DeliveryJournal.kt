/*
 * Keeps a rolling log of proactive deliveries as one newline-joined string in private
 * SharedPreferences and mirrors each entry to ConversationLog; record reads, appends, trims and
 * writes the whole list back.
 */
package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences
import com.pritevo.app.debuglog.ConversationLog

/**
 * Dagboek van proactieve levermomenten: de laatste [MAX_ENTRIES] regels
 * "tijdstip|triggerId|wat", bewaard in eigen SharedPreferences en daarnaast
 * doorgegeven aan [ConversationLog].
 */
object DeliveryJournal {
    private const val PREFS = "narea_delivery_journal"
    private const val KEY = "entries"
    const val MAX_ENTRIES = 40

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun record(context: Context, triggerId: String, what: String, at: Long = System.currentTimeMillis()) {
        val entries = append(read(context), entry(at, triggerId, what))
        prefs(context).edit().putString(KEY, entries.joinToString("\n")).apply()
        // A logging failure is swallowed, and the preferences write has already been queued by
        // then.
        runCatching {
            ConversationLog.record(context, "delivery", "system", "$triggerId $what")
        }
    }

    fun read(context: Context): List<String> =
        prefs(context).getString(KEY, null).orEmpty().split("\n").filter { it.isNotBlank() }

    /**
     * Pipes in the id or text become underscores, so each line keeps exactly three fields.
     */
    internal fun entry(at: Long, triggerId: String, what: String): String =
        listOf(at.toString(), triggerId.replace('|', '_'), what.replace('|', '_'))
            .joinToString("|")

    /**
     * The oldest lines drop first: 40 entries plus one new line keeps the newest 40.
     */
    internal fun append(existing: List<String>, line: String, max: Int = MAX_ENTRIES): List<String> =
        (existing + line).takeLast(max)
}
