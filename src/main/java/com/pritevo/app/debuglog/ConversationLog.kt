package com.pritevo.app.debuglog

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Lokaal gesprekslog: wat de host zei, wat Narea zei en de beslisregels
 * ([DecisionLog]), elk met tijd, kanaal en spreker. De laatste [MAX_ENTRIES]
 * regels blijven bewaard in eigen SharedPreferences; [entries] leest ze terug
 * in de vorm die [com.pritevo.app.net.NareaApi.postConversationLog] verstuurt.
 */
object ConversationLog {
    private const val PREFS = "narea_conversation_log"
    private const val KEY = "entries"
    const val MAX_ENTRIES = 500

    /** Eén id per app-proces: alle regels van deze sessie horen bij hetzelfde gesprek. */
    private val conversationId: String = UUID.randomUUID().toString()

    /** Een bewaarde regel. [verdict] is de uitkomst ("accepted", "rejected") of null. */
    data class Entry(
        val at: Long,
        val conversationId: String,
        val source: String,
        val speaker: String,
        val text: String,
        val verdict: String?,
    )

    /** Een chatregel zoals het chatscherm hem bewaart. */
    data class ChatLine(val fromUser: Boolean, val text: String, val at: Long)

    /** Chatregels worden alleen in debug-builds gelogd. */
    fun enabledFor(debug: Boolean): Boolean = debug

    /** De chatregels die nieuwer zijn dan [loggedUpTo], in hun volgorde. */
    fun unloggedChatLines(lines: List<ChatLine>, loggedUpTo: Long): List<ChatLine> =
        lines.filter { it.at > loggedUpTo }

    /** Voegt een regel toe; de oudste regels vallen weg boven [MAX_ENTRIES]. */
    @Synchronized
    fun record(
        context: Context,
        channel: String,
        role: String,
        text: String,
        consequence: String? = null,
    ) {
        val entry = Entry(System.currentTimeMillis(), conversationId, channel, role, text, consequence)
        val kept = (entries(context) + entry).takeLast(MAX_ENTRIES)
        val arr = JSONArray()
        kept.forEach { e ->
            arr.put(
                JSONObject()
                    .put("at", e.at)
                    .put("conversationId", e.conversationId)
                    .put("source", e.source)
                    .put("speaker", e.speaker)
                    .put("text", e.text)
                    .put("verdict", e.verdict ?: JSONObject.NULL),
            )
        }
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }

    /** Alle bewaarde regels, oudste eerst; leeg als er niets (leesbaars) is. */
    fun entries(context: Context): List<Entry> {
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Entry(
                at = o.optLong("at"),
                conversationId = o.optString("conversationId"),
                source = o.optString("source"),
                speaker = o.optString("speaker"),
                text = o.optString("text"),
                verdict = if (o.isNull("verdict")) null else o.optString("verdict"),
            )
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
