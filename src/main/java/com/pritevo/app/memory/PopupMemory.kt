package com.pritevo.app.memory

import android.content.Context
import com.pritevo.app.companion.CompanionMessage

/**
 * Korte interactie-buffer van de popup. Elke interruptie wordt als tekstblok bewaard en
 * achter het lopende blok gezet; het blok wordt één keer weer uitgelezen en daarbij gewist.
 * Binnen de app vers — na 24 uur vervalt het.
 */
object PopupMemory {
    private const val PREFS = "narea_popup_memory"
    private const val KEY = "block"
    private const val AT = "at"
    const val FRESH_MS = 24L * 60L * 60L * 1000L
    const val MAX_BLOCK_CHARS = 7_500

    /** Blok voor één interruptie; null als er geen gebruiker-tekst in zit. */
    fun blockFrom(lines: List<CompanionMessage>): String? {
        // A popup with only Narea lines records nothing, and any existing buffer is left
        // untouched.
        if (lines.none { it.fromUser && it.text.isNotBlank() }) return null
        val out = StringBuilder()
        lines.forEach { m ->
            val t = m.text.trim()
            if (t.isEmpty()) return@forEach
            out.append(if (m.fromUser) "Gebruiker: " else "Narea: ").append(t).append('\n')
        }
        return out.toString().ifBlank { null }
    }

    /**
     * When the joined text exceeds the cap, only the last 7,500 chars are kept. Example: 8,000
     * joined chars become the last 7,500, minus the partial line at the front.
     */
    fun merge(existing: String?, block: String): String {
        val joined = if (existing.isNullOrBlank()) block else existing.trimEnd('\n') + "\n" + block
        if (joined.length <= MAX_BLOCK_CHARS) return joined
        val tail = joined.takeLast(MAX_BLOCK_CHARS)
        // With no newline in the tail, the tail is kept whole.
        return tail.substringAfter('\n', tail)
    }

    /** Voegt een interruptie toe aan de lopende buffer; een buffer ouder dan 24 uur wordt vervangen. */
    @Synchronized
    fun record(context: Context, lines: List<CompanionMessage>, now: Long = System.currentTimeMillis()) {
        val block = blockFrom(lines) ?: return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing timestamp reads as 0, which makes the age huge and the old block stale; a
        // negative age from a clock moved back is also stale.
        val age = now - p.getLong(AT, 0L)
        val existing = if (age in 0..FRESH_MS) p.getString(KEY, null) else null
        p.edit().putString(KEY, merge(existing, block)).putLong(AT, now).commit()
    }

    /** Geef het lopende blok terug (of null als er niets vers is) en wis het. */
    @Synchronized
    fun takeBlock(context: Context, now: Long = System.currentTimeMillis()): String? {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val block = p.getString(KEY, null) ?: return null
        val age = now - p.getLong(AT, 0L)
        // Clears even a stale block, including its timestamp, so an expired buffer never lingers.
        p.edit().clear().commit()
        return if (age in 0..FRESH_MS) block else null
    }
}
