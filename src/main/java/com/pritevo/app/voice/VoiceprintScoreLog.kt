/*
 * Keeps a JSON array of speaker-similarity scores in the app's files directory and mirrors each
 * new score as one line in the conversation log. record reads the whole file, appends one entry,
 * trims the array to the newest entries and rewrites it. entries parses the file back into Entry
 * values, and summary turns those into an acceptance rate and percentiles. clear deletes the file.
 * record, entries and clear are synchronized on the object, so their file access does not
 * interleave.
 */
package com.pritevo.app.voice

import android.content.Context
import android.util.Log
import com.pritevo.app.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Local log of raw speaker-similarity scores, so the verifier threshold can be
 * judged against the owner's own score distribution. Scores are kept in a file
 * on the phone (at most [MAX_ENTRIES]) and each one is also written to the
 * conversation log.
 *
 * Debug builds additionally post the stored history to the conversation log
 * once per install (see [uploadHistoryOnce]).
 */
object VoiceprintScoreLog {

    /**
     * File under filesDir that record rewrites, entries and uploadHistoryOnce parse, and clear
     * deletes.
     */
    private const val FILE_NAME = "voiceprint-scores.json"
    private const val MAX_ENTRIES = 1000
    private const val TAG = "VoiceprintScoreLog"
    /**
     * SharedPreferences key that marks the history as posted; uploadHistoryOnce sets it before
     * reading the file, so a failed or empty upload is not tried again.
     */
    private const val HISTORY_FLAG = "voice_score_history_sent_v1"

    /** One appended entry. [source] is "live" (open mic) or "command" (wake word). */
    @Synchronized
    fun record(
        context: Context,
        similarity: Float,
        threshold: Float,
        accepted: Boolean,
        source: String,
        durationMs: Long = 0L,
        maxRms: Double = 0.0,
    ) {
        // Any failure, such as an unreadable file, malformed JSON or a write error, is logged and
        // swallowed, so recording a score never throws to the caller.
        runCatching {
            val file = File(context.applicationContext.filesDir, FILE_NAME)
            // The whole array is read and rewritten on every call, which is why the method is
            // synchronized.
            val entries = if (file.exists()) JSONArray(file.readText()) else JSONArray()
            entries.put(
                JSONObject().apply {
                    put("at", System.currentTimeMillis())
                    put("similarity", similarity.toDouble())
                    put("threshold", threshold.toDouble())
                    put("accepted", accepted)
                    put("source", source)
                    // Span and peak loudness are stored only when known.
                    if (durationMs > 0) put("durationMs", durationMs)
                    if (maxRms > 0.0) put("maxRms", maxRms)
                },
            )
            // Keeps only the newest MAX_ENTRIES; with 1001 entries the loop copies indices 1
            // through 1000 and drops the oldest, at index 0.
            val trimmed = if (entries.length() <= MAX_ENTRIES) {
                entries
            } else {
                JSONArray().also { kept ->
                    for (i in entries.length() - MAX_ENTRIES until entries.length()) {
                        kept.put(entries.get(i))
                    }
                }
            }
            file.writeText(trimmed.toString())
            // Runs only after the file write succeeds, because a write exception jumps straight to
            // onFailure.
            com.pritevo.app.debuglog.ConversationLog.record(
                context,
                channel = "voice",
                role = "system",
                text = describe(similarity, threshold, accepted, source, durationMs, maxRms),
                consequence = if (accepted) "accepted" else "rejected",
            )
        }.onFailure { error ->
            Log.w(TAG, "could not record voiceprint score", error)
        }
    }

    /**
     * The single-line channel message. Span and peak are appended only when
     * known. Pure for tests.
     */
    internal fun describe(
        similarity: Float,
        threshold: Float,
        accepted: Boolean,
        source: String,
        durationMs: Long,
        maxRms: Double,
    ): String {
        // Locale.ROOT keeps a dot as the decimal mark; similarity 0.71234, threshold 0.65,
        // accepted, 2300 ms, maxRms 0.1 and source "command" give "stemcontrole 0.712 (grens
        // 0.650) toegelaten · 2.3 s · piek 0.100 · command".
        val parts = mutableListOf(
            "stemcontrole %.3f (grens %.3f) %s".format(
                java.util.Locale.ROOT,
                similarity,
                threshold,
                if (accepted) "toegelaten" else "afgewezen",
            ),
        )
        if (durationMs > 0) parts += "%.1f s".format(java.util.Locale.ROOT, durationMs / 1000.0)
        if (maxRms > 0.0) parts += "piek %.3f".format(java.util.Locale.ROOT, maxRms)
        parts += source
        return parts.joinToString(" · ")
    }

    /**
     * Debug-only, once per install: post the stored score history to the
     * conversation log in numbered chunks of 20 entries. No-op on release builds.
     */
    fun uploadHistoryOnce(context: Context) {
        // Returns before the preferences are touched, so release builds never set the flag.
        if (!BuildConfig.DEBUG) return
        val prefs = context.applicationContext.getSharedPreferences(
            "narea_conversation_log",
            Context.MODE_PRIVATE,
        )
        if (prefs.getBoolean(HISTORY_FLAG, false)) return
        prefs.edit().putBoolean(HISTORY_FLAG, true).apply()
        runCatching {
            val file = File(context.applicationContext.filesDir, FILE_NAME)
            // Because runCatching is inline, this return leaves uploadHistoryOnce itself; the flag
            // is already set, so history that appears later is not posted.
            if (!file.exists()) return
            val entries = JSONArray(file.readText())
            val zone = java.time.ZoneId.systemDefault()
            val stamp = java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm")
            // compact: time, score, +/- and optional span s (command entries).
            val lines = (0 until entries.length()).map { i ->
                val o = entries.getJSONObject(i)
                // An entry without "at" falls back to epoch 0.
                val at = java.time.Instant.ofEpochMilli(o.optLong("at"))
                    .atZone(zone).format(stamp)
                // A score of 0.712 that was accepted is written as "0.712+".
                val score = "%.3f%s".format(java.util.Locale.ROOT, o.optDouble("similarity"), if (o.optBoolean("accepted")) "+" else "-")
                val span = if (o.has("durationMs")) " %.1fs".format(java.util.Locale.ROOT, o.optLong("durationMs") / 1000.0) else ""
                "$at $score$span ${o.optString("source")}"
            }
            // The header shows only the newest entry's threshold; 0.0 is used for an empty array,
            // and in that case no chunk is posted.
            val threshold = if (entries.length() > 0) entries.getJSONObject(entries.length() - 1).optDouble("threshold") else 0.0
            val chunkSize = 20
            // Ceiling division: 45 lines give (45 + 19) / 20 = 3 chunks, labelled 1/3 to 3/3.
            val total = (lines.size + chunkSize - 1) / chunkSize
            lines.chunked(chunkSize).forEachIndexed { i, chunk ->
                com.pritevo.app.debuglog.ConversationLog.record(
                    context,
                    channel = "voice",
                    role = "system",
                    text = "geschiedenis ${i + 1}/$total (grens %.3f; + toegelaten, - afgewezen): ".format(java.util.Locale.ROOT, threshold) + chunk.joinToString(" | "),
                )
            }
        }
    }

    @Synchronized
    fun entries(context: Context): List<Entry> = runCatching {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        buildList(array.length()) {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    Entry(
                        atMs = item.optLong("at"),
                        similarity = item.optDouble("similarity").toFloat(),
                        threshold = item.optDouble("threshold").toFloat(),
                        accepted = item.optBoolean("accepted"),
                        source = item.optString("source"),
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())

    /** Distribution summary for the status text — the numbers the threshold call needs. */
    fun summary(context: Context): String {
        val scores = entries(context)
        // The fixed message for no entries also keeps pct and the percentage division from running
        // with a size of zero.
        if (scores.isEmpty()) return "Nog geen stemmetingen."
        val sims = scores.map { it.similarity }.sorted()
        fun pct(p: Double): Float {
            // Picks the lower nearest rank by truncation: with 11 scores, p5 reads index 0 (0.5
            // truncated), the median reads index 5 and p95 reads index 9 (9.5 truncated).
            val index = ((sims.size - 1) * p).toInt().coerceIn(0, sims.size - 1)
            return sims[index]
        }
        val accepted = scores.count { it.accepted }
        // Uses the device's default locale, unlike describe, so decimals may show with a comma;
        // the rate is integer division, so 7 of 9 shows as 77%.
        return "%d metingen · geaccepteerd %d%% · p5 %.2f · mediaan %.2f · p95 %.2f".format(
            scores.size,
            accepted * 100 / scores.size,
            pct(0.05),
            pct(0.5),
            pct(0.95),
        )
    }

    @Synchronized
    fun clear(context: Context) {
        // A failed delete is ignored.
        runCatching { File(context.applicationContext.filesDir, FILE_NAME).delete() }
    }

    /**
     * Parsed view of one stored entry; durationMs and maxRms are not read back into it.
     */
    data class Entry(
        val atMs: Long,
        val similarity: Float,
        val threshold: Float,
        val accepted: Boolean,
        val source: String,
    )
}
