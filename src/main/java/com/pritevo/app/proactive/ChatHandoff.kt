package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.companion.CompanionMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Een proactief gesprek overdragen naar de chat via SharedPreferences: regels plus het moment
 * van opslaan, als compact JSON. Een overdracht ouder dan [FRESH_MS] wordt genegeerd.
 */
object ChatHandoff {

    private const val PREFS = "chat_handoff"
    private const val KEY = "pending"

    /** Hoe lang een overdracht vers blijft: daarna wordt hij genegeerd. */
    const val FRESH_MS = 5 * 60_000L

    fun put(context: Context, lines: List<CompanionMessage>) {
        // An empty list leaves any earlier pending handoff in place.
        if (lines.isEmpty()) return
        // commit() in plaats van apply(): synchroon, dus de overdracht staat direct gepersisteerd.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, encode(lines, System.currentTimeMillis()))
            .commit()
    }

    /** Lees EN wis de overdracht (consumeren). Null bij ontbreken, beschadigd, of voorbij de TTL. */
    fun take(context: Context): List<CompanionMessage>? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null) ?: return null
        // The value is removed before decoding, so a stale or corrupt handoff is consumed and
        // never returned later.
        prefs.edit().remove(KEY).commit()
        return decode(raw, System.currentTimeMillis())
    }

    /**
     * True als [appliedAt] gezet is en hooguit [FRESH_MS] vóór [now] ligt. Puur: [now] als argument.
     */
    fun suppressesGreeting(appliedAt: Long, now: Long): Boolean =
        appliedAt > 0L && now - appliedAt in 0L..FRESH_MS

    /** Encodeer regels + bewaartijd als compact JSON. */
    fun encode(lines: List<CompanionMessage>, now: Long): String {
        val arr = JSONArray()
        for (m in lines) arr.put(JSONObject().put("u", m.fromUser).put("t", m.text))
        return JSONObject().put("at", now).put("lines", arr).toString()
    }

    /** Decodeer de overdracht. Null bij beschadigde JSON, lege lijst, of als ouder dan [FRESH_MS]. */
    fun decode(json: String?, now: Long): List<CompanionMessage>? {
        if (json == null) return null
        val lines = runCatching {
            val doc = JSONObject(json)
            // A negative age is also rejected. For example, with at=1000, now=301000 is still
            // fresh (age 300000), but one millisecond later is not.
            if (now - doc.getLong("at") !in 0..FRESH_MS) return null
            val arr = doc.getJSONArray("lines")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A line missing "u" or "t" throws, so the whole handoff becomes null rather than
                // a partial list.
                CompanionMessage(o.getBoolean("u"), o.getString("t"))
            }
        }.getOrNull()
        // An empty lines array is treated the same as a missing handoff.
        return lines?.takeIf { it.isNotEmpty() }
    }
}
