package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Lokale SharedPreferences-spiegel van de huisregels, zodat ze zonder
 * cloud-tool gelezen kunnen worden.
 */
object HouseRulesLocal {

    private const val PREFS = "house_rules"
    private const val KEY_RULES = "rules"
    private const val TAG = "HouseRules"

    fun rules(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_RULES, emptySet())?.toSet() ?: emptySet()

    /** De stopwoorden die uit de opgeslagen huisregels volgen. */
    fun closerWords(context: Context): Set<String> =
        rules(context).mapNotNull(HouseRuleParser::closerWord).toSet()

    /** Ochtendstilte uit de opgeslagen huisregels. */
    fun morningFloorMinute(context: Context): Int? = MorningFloor.parse(rules(context))

    /**
     * Voegt een regel toe of verwijdert er een, en meldt de wijziging aan
     * [DomainOptOut].
     *
     * @return of er echt iets veranderde.
     */
    fun apply(context: Context, request: Request?): Boolean {
        if (request == null) return false
        val text = request.text.trim()
        when (request.action) {
            "add" -> {
                if (text.isBlank()) return false
                val current = rules(context)
                // Gelijkheid zonder op hoofdletters te letten.
                if (current.any { it.equals(text, ignoreCase = true) }) return false
                prefs(context).edit().putStringSet(KEY_RULES, current + text).apply()
                runCatching { DomainOptOut.onRuleChange(context, "add", text) }
                Log.i(TAG, "huisregel vastgelegd: $text (stopwoord: ${HouseRuleParser.closerWord(text)})")
                return true
            }
            "remove" -> {
                if (text.isBlank()) return false
                val current = rules(context)
                val remaining = current.filterNot { it.equals(text, ignoreCase = true) }.toSet()
                if (remaining.size == current.size) return false
                prefs(context).edit().putStringSet(KEY_RULES, remaining).apply()
                for (gone in current - remaining) {
                    runCatching { DomainOptOut.onRuleChange(context, "remove", gone) }
                }
                Log.i(TAG, "huisregel vergeten: $text")
                return true
            }
            else -> return false
        }
    }

    /**
     * De verzoening met de cloud als zuivere functie:
     * - cloud == current → `null`, geen wijziging
     * - anders → de cloud-lijst wint: getrimd, zonder lege regels.
     */
    fun synced(current: Set<String>, cloud: List<String>): Set<String>? {
        val wanted = cloud.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        return if (wanted == current) null else wanted
    }

    fun sync(context: Context, cloud: List<String>?): Boolean {
        if (cloud == null) return false
        val current = rules(context)
        val wanted = synced(current, cloud) ?: return false
        prefs(context).edit().putStringSet(KEY_RULES, wanted).apply()
        for (gone in current - wanted) {
            runCatching { DomainOptOut.onRuleChange(context, "remove", gone) }
        }
        for (added in wanted - current) {
            runCatching { DomainOptOut.onRuleChange(context, "add", added) }
        }
        Log.i(TAG, "huisregels gelijkgezet met de cloud: ${wanted.size} (stopwoorden: ${wanted.mapNotNull(HouseRuleParser::closerWord)})")
        return true
    }

    data class Request(val action: String, val text: String)

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
