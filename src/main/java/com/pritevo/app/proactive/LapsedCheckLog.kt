package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences

/**
 * Which proactive moments lapsed while nobody could answer — a local log, kept until it is
 * reported and pruned.
 * Entry: "<atMillis>|<TriggerSourceType.name>"; lines without a valid timestamp or type are
 * skipped when reading a window.
 */
object LapsedCheckLog {

    private const val PREFS = "narea_lapsed_checks"
    private const val KEY = "entries"
    const val MAX_ENTRIES = 40

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun record(context: Context, sourceType: TriggerSourceType, at: Long = System.currentTimeMillis()) {
        // Appends, then keeps the newest MAX_ENTRIES lines in insertion order, so the 41st record
        // drops the oldest.
        val kept = (read(context) + entry(at, sourceType)).takeLast(MAX_ENTRIES)
        prefs(context).edit().putString(KEY, kept.joinToString("\n")).apply()
    }

    fun read(context: Context): List<String> =
        (prefs(context).getString(KEY, null) ?: "").split("\n").filter { it.isNotBlank() }

    /** Drop the entries whose timestamp falls in [from, to]. */
    fun prune(context: Context, from: Long, to: Long) {
        val kept = read(context).filterNot { line ->
            val t = timestampOf(line)
            // Lines without a parsable timestamp are kept. The window is inclusive at both ends.
            t != null && t in from..to
        }
        prefs(context).edit().putString(KEY, kept.joinToString("\n")).apply()
    }

    internal fun entry(at: Long, sourceType: TriggerSourceType): String = "$at|${sourceType.name}"

    /** Source types whose timestamp falls in [from, to], sorted by timestamp. */
    internal fun within(lines: List<String>, from: Long, to: Long): List<TriggerSourceType> =
        lines.mapNotNull { line ->
            val t = timestampOf(line) ?: return@mapNotNull null
            if (t !in from..to) return@mapNotNull null
            // Everything after the first '|' must be an enum name. An unknown name makes valueOf
            // throw, and that line is skipped.
            val type = runCatching { TriggerSourceType.valueOf(line.substringAfter('|')) }.getOrNull()
                ?: return@mapNotNull null
            t to type
        }.sortedBy { it.first }.map { it.second }

    /**
     * A line with no '|' is parsed whole here.
     */
    private fun timestampOf(line: String): Long? = line.substringBefore('|').toLongOrNull()
}
