package com.pritevo.app.shield

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Geeft Shield-meldingen door aan de chat. Meldingen blijven in SharedPreferences
 * staan tot ze direct afgeleverd of opgehaald worden.
 */
object ShieldChatEvents {
    private const val PREFS = "shield_chat_queue"
    private const val KEY = "pending"

    // Hooguit zoveel meldingen in de wachtrij; oudere vallen eruit.
    private const val MAX_QUEUED = 10

    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /**
     * Zet een melding in de wachtrij en stuurt haar direct door als de chat luistert.
     */
    fun post(context: Context, text: String) {
        postTo(PrefsStore(context), _events, text, System.currentTimeMillis())
    }

    /** Testbare kern van [post]. */
    internal fun postTo(store: QueueStore, flow: MutableSharedFlow<String>, text: String, now: Long) {
        // post, claimForDisplay and drain share this lock, so each read-modify-write of the queue
        // or map is atomic within the process.
        synchronized(this) {
            val queued = parse(store.read())
            // Dezelfde tekst binnen het duplicaatvenster wordt niet opnieuw geplaatst.
            val duplicate = queued.any { it.text == text && now - it.at in 0..DUPLICATE_WINDOW_MS }
            if (duplicate) return

            // Appends, then keeps the newest MAX_QUEUED; with 10 already queued, the oldest is
            // lost.
            val updated = (queued + Item(text, now)).takeLast(MAX_QUEUED)
            store.write(encode(updated))

            // Emit fails when no one listens or the 8-slot buffer is full; the item then waits in
            // the queue for drain.
            if (flow.subscriptionCount.value > 0 && flow.tryEmit(text)) {
                // Direct afgeleverd: haal het zojuist opgeslagen item weer uit de wachtrij.
                val removed = updated.indexOfLast { it.text == text && it.at == now }
                if (removed >= 0) store.write(encode(updated.filterIndexed { i, _ -> i != removed }))
            }
        }
    }

    // Tijdstip waarop elke tekst voor het laatst getoond is.
    private val shown = LinkedHashMap<String, Long>()

    /**
     * True als de tekst nu getoond mag worden; false als ze binnen het duplicaatvenster al getoond is.
     */
    fun claimForDisplay(text: String, now: Long = System.currentTimeMillis()): Boolean =
        claimFrom(shown, text, now)

    internal fun claimFrom(shown: MutableMap<String, Long>, text: String, now: Long): Boolean =
        synchronized(this) {
            val last = shown[text]
            if (last != null && now - last in 0..DUPLICATE_WINDOW_MS) return@synchronized false
            // Pruning expired entries keeps the map bounded by texts shown within the window.
            shown.entries.removeAll { now - it.value > DUPLICATE_WINDOW_MS }
            shown[text] = now
            true
        }

    /** Haalt alle wachtende meldingen op en leegt de wachtrij. */
    fun drain(context: Context): List<String> = drainFrom(PrefsStore(context))

    /** Testbare kern van [drain]. */
    internal fun drainFrom(store: QueueStore): List<String> = synchronized(this) {
        val out = parse(store.read())
        store.write("[]")
        out.map { it.text }
    }

    private class Item(val text: String, val at: Long)

    // Ongeldige JSON levert een lege lijst op.
    private fun parse(raw: String): List<Item> {
        /**
         * Unreadable stored JSON is dropped; the next write replaces it.
         */
        val arr = try { JSONArray(raw) } catch (_: Throwable) { return emptyList() }
        val items = mutableListOf<Item>()
        for (i in 0 until arr.length()) {
            val entry = arr.opt(i)
            when (entry) {
                is JSONObject -> items.add(Item(entry.optString("t"), entry.optLong("at", 0L)))
                // Item als losse string: zonder tijdstip, dus 0.
                is String -> items.add(Item(entry, 0L))
                else -> Unit
            }
        }
        return items
    }

    private fun encode(items: List<Item>): String {
        val arr = JSONArray()
        items.forEach { arr.put(JSONObject().put("t", it.text).put("at", it.at)) }
        return arr.toString()
    }

    // Opslag van de wachtrij als JSON-tekst.
    interface QueueStore {
        fun read(): String
        fun write(raw: String)
    }
    private class PrefsStore(context: Context) : QueueStore {
        private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        override fun read(): String = prefs.getString(KEY, "[]") ?: "[]"
        override fun write(raw: String) { prefs.edit().putString(KEY, raw).apply() }
    }

    /**
     * Venster waarbinnen dezelfde tekst als duplicaat geldt.
     */
    const val DUPLICATE_WINDOW_MS = 10 * 60 * 1000L
}
