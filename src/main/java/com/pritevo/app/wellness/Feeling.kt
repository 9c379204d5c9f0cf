package com.pritevo.app.wellness

/**
 * Gedeelde sleutels voor het daggevoel-spectrum (8 standen).
 *
 * Sleutels zijn stabiel; [key] zet vrije tekst om naar een van deze sleutels.
 */
object Feeling {
    const val GOOD = "goed"
    const val ENERGETIC = "vol_energie"
    const val CALM = "lekker_rustig"
    const val TIRED = "moe"
    const val UNWELL = "niet_zo_lekker"
    const val LOW = "somber"
    const val LONELY = "eenzaam"
    const val PAIN = "pijn"

    /**
     * Zet rauwe opgeslagen/ingevoerde tekst (in meerdere talen) om naar een van de
     * canonieke sleutels. Onbekend of leeg → null.
     */
    fun key(raw: String?): String? {
        // Null gives null. lowercase() does not depend on the locale, so "Müde" becomes "müde".
        val s = raw?.trim()?.lowercase() ?: return null
        if (s.isEmpty()) return null
        // Exact canoniek al?
        if (s in setOf(GOOD, ENERGETIC, CALM, TIRED, UNWELL, LOW, LONELY, PAIN)) return s

        // Rules match substrings, so their order settles overlaps: "geen energie" hits TIRED
        // before ENERGETIC, and "niet goed" hits UNWELL before GOOD.
        return RULES.firstOrNull { (regex, _) -> regex.containsMatchIn(s) }?.second
    }

    /**
     * Lever de string om naar de server te sturen: de canonieke sleutel uit [key]
     * indien herkend, anders de getrimde vrije tekst. Null als er niets overblijft.
     */
    fun forSending(raw: String?): String? {
        // Unrecognised text is sent trimmed but keeps its original case, so "  Blij " becomes
        // "Blij". Blank or null input gives null.
        key(raw)?.let { return it }
        return raw?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Volgorde telt: de eerste passende regel wint; "goed" komt als laatste.
    private val RULES: List<Pair<Regex, String>> = listOf(
        Regex("pijn|pain|schmerz|dolor") to PAIN,
        Regex("eenzaam|lonely|einsam|sol[oa]\\b") to LONELY,
        Regex("verdriet|somber|sad\\b|down\\b|neerslachtig|depress|traurig|triste") to LOW,
        Regex("niet[_ ]zo[_ ]lekker|niet lekker|niet (zo )?goed|unwell|ziek|sick|beroerd|misselijk|krank|enferm") to UNWELL,
        Regex("geen energie|\\bmoe\\b|vermoeid|uitgeput|futloos|slaperig|tired|exhausted|müde|muede|cansad") to TIRED,
        Regex("vol[_ ]energie|energiek|energetic|energie|fit\\b|energ") to ENERGETIC,
        Regex("lekker[_ ]rustig|rustig|calm|relaxed|ontspannen|ruhig|tranquil") to CALM,
        Regex("\\bgoed\\b|\\bprima\\b|\\bgood\\b|\\bfine\\b|\\bgut\\b|\\bbien\\b") to GOOD
        // Onbekend → null
    )

    /**
     * Is deze sleutel een "goede" gemoedstoestand?
     */
    fun isGood(key: String?): Boolean =
        key == GOOD || key == ENERGETIC || key == CALM

}
