package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences

/**
 * Budget voor spraakvragen: per vraag-id maximaal [MAX_UTTERANCES] binnen
 * [WINDOW_MS], en exact dezelfde zin niet opnieuw binnen [SAME_SENTENCE_MS].
 *
 * Preferences-gebaseerd: de teller overleeft een proces-herstart. Niet
 * cryptografisch bewaard — dit is rate limiting, geen beveiliging.
 */
object AskBudget {

    /** Maximaal aantal gesproken vragen per vraag-id binnen één venster. */
    const val MAX_UTTERANCES = 2

    /** Venster vanaf de eerste vraag waarbinnen het budget geldt. */
    const val WINDOW_MS = 5 * 60_000L

    /** Minimale tijd voordat exact dezelfde zin opnieuw gesproken mag worden. */
    const val SAME_SENTENCE_MS = 60_000L

    private const val PREFS = "narea_ask_budget"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Claim één vraag aan [triggerId]. True = spreken mag, de teller telt dan mee;
     * False = budget uitgeput.
     */
    fun claim(context: Context, triggerId: String, now: Long = System.currentTimeMillis()): Boolean {
        val p = prefs(context)
        val started = p.getLong(key(triggerId, "started"), 0L)
        val used = p.getInt(key(triggerId, "used"), 0)
        // Zero means never claimed or reset. The window is fixed from the first claim, not
        // sliding: claims at 0 and 1 min pass, one at 3 min is refused, and more than 5 min after
        // the start a new window begins with a count of 1.
        val fresh = started == 0L || (now - started) > WINDOW_MS
        val newUsed = if (fresh) 1 else used + 1
        // A refused claim writes nothing, so it neither counts nor moves the window start.
        if (newUsed > MAX_UTTERANCES) return false
        p.edit()
            .putLong(key(triggerId, "started"), if (fresh) now else started)
            .putInt(key(triggerId, "used"), newUsed)
            .apply()
        return true
    }

    /**
     * Mag [sentence] nú hardop worden gezegd? True tenzij dezelfde zin minder dan
     * [SAME_SENTENCE_MS] geleden al gesproken is (zijn exacte tekst, na trim).
     */
    fun maySpeakSentence(sentence: String, lastSentence: String?, lastAt: Long, now: Long): Boolean =
        lastSentence == null || lastSentence.trim() != sentence.trim() || now - lastAt >= SAME_SENTENCE_MS

    /**
     * Claim deze concrete [sentence] voor [maySpeakSentence] en leg 'm bij slagen vast.
     * True = spreken mag (en de zin is gemerkt); False = dezelfde zin nog te vers.
     */
    fun claimSentence(context: Context, sentence: String, now: Long = System.currentTimeMillis()): Boolean {
        val p = prefs(context)
        // One last sentence is shared across all trigger ids. The comparison trims both sides, but
        // the stored text is kept untrimmed.
        val ok = maySpeakSentence(sentence, p.getString("last_sentence", null), p.getLong("last_sentence_at", 0L), now)
        if (ok) p.edit().putString("last_sentence", sentence).putLong("last_sentence_at", now).apply()
        return ok
    }

    /** Hoeveel vragen [triggerId] in het lopende venster al heeft opgeleverd (0 als het
     *  venster verlopen is). */
    fun used(context: Context, triggerId: String, now: Long = System.currentTimeMillis()): Int {
        val p = prefs(context)
        val started = p.getLong(key(triggerId, "started"), 0L)
        // This is the same window test as in claim, so the count matches what claim would build
        // on.
        if (started == 0L || (now - started) > WINDOW_MS) return 0
        return p.getInt(key(triggerId, "used"), 0)
    }

    /** Wist de teller voor [triggerId]; de volgende vraag begint een nieuw venster. */
    fun reset(context: Context, triggerId: String) {
        prefs(context).edit()
            .remove(key(triggerId, "started"))
            .remove(key(triggerId, "used"))
            .apply()
    }

    /**
     * Keys are per trigger id, e.g. "<id>_started" and "<id>_used".
     */
    private fun key(triggerId: String, suffix: String) = "${triggerId}_$suffix"
}
