package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the single in-flight guided-help session in shared preferences so
 * [GuidedHelpReceiver] can tick it.
 */
object GuidedHelpStore {
    /**
     * One key holds the whole session as JSON, so at most one session exists and start overwrites
     * any previous one.
     */
    private const val PREFS = "narea_guided_help"
    private const val KEY = "session"

    /**
     * Holds only the application context, so the Storage may outlive the calling component.
     */
    fun of(context: Context): Storage = Prefs(context.applicationContext)

    /** Store a freshly created session. [now] seeds both timestamps. */
    fun start(
        storage: Storage,
        triggerId: String,
        checkType: String,
        goal: String,
        now: Long,
    ) {
        // A new session starts unreminded, with zero turns and empty history.
        write(storage, GuidedHelpState(triggerId, checkType, goal, now, now, false, 0))
    }

    /** The live session, or null if none/unreadable. */
    fun current(storage: Storage): GuidedHelpState? {
        // Missing or malformed JSON, or any missing required field, yields null, which callers
        // treat as no session; the stored value stays until overwritten or cleared.
        val raw = storage.read() ?: return null
        return try {
            val o = JSONObject(raw)
            // history is optional; if absent, the list is empty.
            val arr = o.optJSONArray("history")
            val history = arr?.let { a ->
                (0 until a.length()).map { i ->
                    val t = a.getJSONObject(i)
                    GuidedHelpTurn(t.getString("role"), t.getString("text"))
                }
            } ?: emptyList()
            GuidedHelpState(
                triggerId = o.getString("triggerId"),
                checkType = o.getString("checkType"),
                goal = o.getString("goal"),
                startedAt = o.getLong("startedAt"),
                lastActivityAt = o.getLong("lastActivityAt"),
                reminderSent = o.getBoolean("reminderSent"),
                turns = o.getInt("turns"),
                history = history,
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Record activity: bumps `lastActivityAt` and increments `turns`.
     * No-op when there's no live session.
     */
    fun recordTurn(storage: Storage, now: Long) {
        val s = current(storage) ?: return
        write(storage, s.copy(lastActivityAt = now, turns = s.turns + 1))
    }

    /** Mark the idle reminder as sent. */
    fun markReminded(storage: Storage) {
        val s = current(storage) ?: return
        write(storage, s.copy(reminderSent = true))
    }

    /**
     * Append one host/narea transcript pair to the session history, then cap
     * it to [maxPairs] pairs. Returns the updated, capped history (empty when
     * there's no live session).
     */
    fun appendHistory(
        storage: Storage,
        hostText: String,
        nareaText: String,
        maxPairs: Int,
    ): List<GuidedHelpTurn> {
        val s = current(storage) ?: return emptyList()
        val grown = s.history + GuidedHelpTurn("host", hostText) + GuidedHelpTurn("narea", nareaText)
        // Example: maxPairs 3 with 6 stored entries grows to 8, and the oldest pair is dropped,
        // leaving 6.
        val capped = capToHostStart(grown, maxPairs * 2)
        write(storage, s.copy(history = capped))
        return capped
    }

    /**
     * Trims [history] to at most [maxEntries], dropping from the front in whole
     * host/narea pairs.
     */
    internal fun capToHostStart(history: List<GuidedHelpTurn>, maxEntries: Int): List<GuidedHelpTurn> {
        var list = history
        // Removes two entries per pass; 5 entries with maxEntries 2 go 5, 3, 1. maxEntries 0
        // yields an empty list.
        while (list.size > maxEntries) {
            list = list.drop(2) // drop one whole host/narea pair
        }
        return list
    }

    /** Drop the session. */
    fun clear(storage: Storage) = storage.write(null)

    private fun write(storage: Storage, s: GuidedHelpState) {
        val turns = JSONArray()
        for (t in s.history) {
            turns.put(JSONObject().put("role", t.role).put("text", t.text))
        }
        val json = JSONObject()
            .put("triggerId", s.triggerId)
            .put("checkType", s.checkType)
            .put("goal", s.goal)
            .put("startedAt", s.startedAt)
            .put("lastActivityAt", s.lastActivityAt)
            .put("reminderSent", s.reminderSent)
            .put("turns", s.turns)
            .put("history", turns)
        storage.write(json.toString())
    }

    /** Minimal key-value persistence abstraction. */
    interface Storage {
        fun read(): String?
        fun write(json: String?)
    }

    private class Prefs(private val context: Context) : Storage {
        override fun read(): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        override fun write(json: String?) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
                // null removes the key, so read then returns null.
                if (json == null) remove(KEY) else putString(KEY, json)
                // apply commits to disk asynchronously, but the in-memory prefs update at once, so
                // the next read sees this value.
                apply()
            }
        }
    }
}
