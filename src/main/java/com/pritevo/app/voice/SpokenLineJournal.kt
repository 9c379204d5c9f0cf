package com.pritevo.app.voice

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lines the app spoke aloud, each with its time, kept in their own SharedPreferences; the
 * oldest drop off above [MAX_LINES].
 */
object SpokenLineJournal {
    private const val PREFS = "narea_spoken_lines"
    private const val KEY = "lines"
    const val MAX_LINES = 200

    @Synchronized
    fun record(context: Context, text: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = runCatching { JSONArray(prefs.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        val arr = JSONArray()
        for (i in maxOf(0, old.length() - MAX_LINES + 1) until old.length()) arr.put(old.get(i))
        arr.put(JSONObject().put("at", System.currentTimeMillis()).put("text", text))
        prefs.edit().putString(KEY, arr.toString()).apply()
    }
}
