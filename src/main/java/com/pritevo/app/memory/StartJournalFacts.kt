package com.pritevo.app.memory

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * On-device fact triage against the journal.
 *
 * **Conservative by design.** It only says "already known" when *every* meaningful word of the claim is
 * already present in the journal's corpus — so a genuinely new value ("green tea" vs a journal that only
 * knows "tea") is kept.
 */
object StartJournalFacts {

    /**
     * Dutch words added to the corpus when a section key contains one of these topics, so a claim
     * phrased in Dutch ("thee", "ontbijt") can still match a section keyed in English.
     */
    private val KEY_WORDS = mapOf(
        "tea" to "thee",
        "coffee" to "koffie",
        "breakfast" to "ontbijt",
        "lunch" to "lunch",
        "dinner" to "avondeten",
        "drinks" to "drinken",
    )

    /**
     * Any run of non-letter, non-digit characters splits words: "drinks.favorite_warm" gives
     * three.
     */
    private val WORD_SPLIT = Regex("[^\\p{L}\\p{N}]+")

    private fun words(text: String): Set<String> =
        text.lowercase().split(WORD_SPLIT).filter { it.length > 1 }.toSet()

    /** The lowercase word corpus of the journal [sections] — words of the values plus the Dutch word
     *  for each key that names a topic in [KEY_WORDS]. */
    private fun corpus(sections: Map<String, String>): Set<String> {
        val out = LinkedHashSet<String>()
        for (sectionJson in sections.values) {
            // A section that fails to parse, or is not a JSON object, is skipped.
            val obj = runCatching { Json.parseToJsonElement(sectionJson) as? JsonObject }.getOrNull() ?: continue
            for ((key, el) in obj) {
                // Arrays and objects contribute the words of their JSON text, nested key names
                // included.
                val value = (el as? JsonPrimitive)?.content ?: el.toString()
                // A JSON null's content is the text "null", so it is skipped here.
                if (value.isBlank() || value == "null") continue
                out += words(value)
                // A key naming a known topic (e.g. "drinks.favorite_warm") also contributes its Dutch word.
                KEY_WORDS.entries.firstOrNull { key.lowercase().contains(it.key) }?.let { out += words(it.value) }
            }
        }
        return out
    }

    /**
     * True iff every meaningful word of [value] is already present in the corpus of the journal
     * [sections]. An empty claim or an empty corpus → `false` (keep).
     */
    fun alreadyKnows(sections: Map<String, String>, value: String): Boolean {
        val claim = words(value)
        if (claim.isEmpty()) return false
        val known = corpus(sections)
        if (known.isEmpty()) return false
        // Only set membership counts; word order and repetition in the claim are ignored.
        return known.containsAll(claim)
    }
}
