/*
 * Appends one JSON object per finished suspect call to a file in app storage, rewriting the whole
 * array each time and keeping only the newest entries; any read, parse or write failure is logged
 * and dropped.
 */
package com.pritevo.app.shield

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Legt uitkomsten van verdachte oproepen vast in een JSON-bestand (maximaal [MAX_ENTRIES] items). */
object SuspectCallLog {
    private const val FILE_NAME = "suspect-calls.json"
    private const val MAX_ENTRIES = 200

    /**
     * Synchronized so two concurrent calls cannot both read the old array and lose one entry on
     * write.
     */
    @Synchronized
    fun record(
        context: Context,
        state: SuspectCallTracker.State,
        out: SuspectCallTracker.Outcome,
        endedAt: Long,
    ) {
        try {
            val file = File(context.filesDir, FILE_NAME)
            val arr = if (file.exists()) JSONArray(file.readText()) else JSONArray()
            val entry = JSONObject()
                .put("number", state.number ?: "")
                .put("startedAt", state.startedAt)
                .put("endedAt", endedAt)
                .put("answered", out.answered)
                .put("talkMs", out.talkMs)
                .put("label", state.label ?: "")
                .put("source", when {
                    // A listed number that also has a dialer label counts as both sources.
                    state.listed && state.label != null -> "list+dialer"
                    state.listed -> "list"
                    else -> "dialer"
                })
                .put("action", out.action.name)
            arr.put(entry)
            // Keeps the last MAX_ENTRIES items: with 201 entries the copy starts at index 1,
            // dropping the oldest.
            val trimmed = if (arr.length() > MAX_ENTRIES) {
                JSONArray().also { new ->
                    for (i in (arr.length() - MAX_ENTRIES) until arr.length()) new.put(arr.get(i))
                }
            } else arr
            file.writeText(trimmed.toString())
        } catch (t: Throwable) {
            Log.w("SuspectCall", "kon oproep niet vastleggen: ${t.message}")
        }
    }
}
