package com.pritevo.app.proactive

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Negatieve-voorkeurgeheugen: onthoudt items die de gebruiker heeft laten vallen.
 *
 * Wanneer de gebruiker zegt "ik drink geen koffie meer", slaan we "koffie" op als een
 * gevallen voorkeur. Lijsten en context-snapshots worden daarna gefilterd zodat
 * een opgegeven item niet opnieuw wordt aangeboden.
 *
 * Pure logica (parse/filter/scrub) is volledig JVM-testbaar; enkel de mutaties
 * raken SharedPreferences.
 */
object PreferenceDrop {
    private const val PREFS = "preference_drop"
    private const val KEY = "dropped"

    /**
     * Herkent ten minste
     *   "ik drink geen koffie meer" -> "koffie", en
     *   "geen koffie meer"          -> "koffie".
     * Een voorafgaand werkwoord wordt van het resultaat afgehaald. Null bij elke
     * niet-match of als het item langer is dan vier woorden.
     */
    fun parse(said: String): String? {
        // Trailing punctuation goes before the final trim, so "Geen koffie meer! " ends as "Geen
        // koffie meer".
        val t = said.trim().trimEnd('.', '!', '?').trim()
        if (t.isEmpty()) return null
        // The verb-first form is tried first. For "koffie drink ik niet meer" it gives "koffie".
        // "ik drink geen koffie meer" only matches the "geen ... meer" form.
        val item = (NOT_ANYMORE.find(t)?.groupValues?.get(1)
            ?: NO_MORE.find(t)?.groupValues?.get(1))
            ?: return null
        // This strips a verb that is still at the front of the captured text, so only the item is
        // stored.
        val cleaned = item.replace(LEADING_VERB, "").trim().lowercase()
        // Houd alleen korte item-achtige frasen (voorkom dat een hele zin wordt
        // ingeslikt als een val van een item).
        if (cleaned.isEmpty() || cleaned.split(Regex("\\s+")).size > 4) return null
        return cleaned
    }

    /**
     * Laat elk item in een gescheiden lijst weg waarvan de tekst een gevallen
     * item bevat (of dat zelf een ontkenning bevat). Als er niets valt, komt de
     * lijst ongewijzigd terug; anders worden de overgebleven items met ", "
     * samengevoegd. Retourneert null als alles viel.
     */
    fun filterList(list: String, dropped: Set<String>): String? {
        val items = list.split(SPLIT).map { it.trim() }.filter { it.isNotEmpty() }
        val kept = items.filterNot { item ->
            val lower = item.lowercase()
            // An item that contains a negation itself is dropped even when the dropped set is
            // empty.
            if (NEGATED_ITEM.containsMatchIn(lower)) return@filterNot true
            // Substring match: "koffie" also removes "ijskoffie". Blank entries are skipped
            // because contains("") is true for every item.
            dropped.any { d -> d.isNotBlank() && lower.contains(d) }
        }
        // Separators are only rewritten after a drop. With {"koffie"}, "thee / water en koffie"
        // becomes "thee, water".
        if (kept.size == items.size) return list // niets gevallen -> bewaar het verbatim
        return kept.joinToString(", ").ifBlank { null }
    }

    /**
     * Filtert elke tekstwaarde van een JSON-object met [filterList]. Retourneert
     * de invoer ongewijzigd als niets veranderde of als de invoer geen geldig
     * JSON-object is; retourneert null als na het filteren geen velden overblijven.
     */
    fun scrubContext(contextJson: String?, dropped: Set<String>): String? {
        if (contextJson == null) return null
        // Input that fails to parse, or parses to something other than an object, comes back
        // unchanged.
        val obj = runCatching { Json.parseToJsonElement(contextJson) as? JsonObject }
            .getOrNull() ?: return contextJson
        var changed = false
        val out = LinkedHashMap<String, JsonElement>()
        for ((k, v) in obj) {
            // Only string values are filtered. Numbers, booleans, arrays and nested objects are
            // copied as-is.
            val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            if (s == null) { out[k] = v; continue }
            val cleaned = filterList(s, dropped)
            // A field that filters to null also counts as changed and is left out of the output.
            if (cleaned != s) changed = true
            if (cleaned != null) out[k] = JsonPrimitive(cleaned)
        }
        return if (changed) {
            if (out.isEmpty()) null else JsonObject(out).toString()
        } else contextJson
    }

    fun dropped(context: Context): Set<String> =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet()) ?: emptySet()

    /**
     * Verwerkt een transcript. Als het een val is, voeg het item toe aan
     * de opgeslagen set (begrensd tot de laatste 20). Retourneert true als een
     * nieuwe val is vastgelegd.
     */
    fun noteHostText(context: Context, said: String): Boolean {
        val item = parse(said) ?: return false
        val current = dropped(context)
        // A duplicate causes no write and returns false.
        if (item in current) return false
        // The new item is added last, so takeLast(20) always keeps it.
        val updated = (current + item).toList().takeLast(20).toSet()
        // A fresh set is written because the instance returned by getStringSet must not be
        // modified.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, updated).apply()
        return true
    }

    private val NOT_ANYMORE = Regex(
        "^(?:ik\\s+)?(.+?)\\s+(?:drink|eet|neem|lust|gebruik)\\s+(?:ik\\s+)?(?:niet|nooit)\\s+meer\\b",
        RegexOption.IGNORE_CASE
    )
    private val NO_MORE = Regex("\\bgeen\\s+(.+?)\\s+meer\\b", RegexOption.IGNORE_CASE)
    private val LEADING_VERB = Regex(
        "^(?:ik\\s+)?(?:drink|eet|neem|lust|gebruik)\\s+(?:ik\\s+)?",
        RegexOption.IGNORE_CASE
    )
    /**
     * Word boundaries stop "of" from splitting inside words such as "koffie".
     */
    private val SPLIT = Regex(
        "\\s*(?:,|;|/|\\ben\\b|\\bof\\b|\\band\\b|\\bor\\b)\\s*",
        RegexOption.IGNORE_CASE
    )
    /**
     * Only "geen" is word-bounded; the other phrases match anywhere in the item.
     */
    private val NEGATED_ITEM = Regex(
        "niet meer|nooit meer|\\bgeen\\b|no longer|not anymore|stopped",
        RegexOption.IGNORE_CASE
    )
}
