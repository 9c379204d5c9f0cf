package com.pritevo.app.memory

/**
 * Formuleringen van een patroonvraag: een primaire tekst plus extra variaties.
 *
 * De standaardvraag ([forDay]) doorloopt primary + variaties per dagindex, zodat
 * opeenvolgende dagen een andere formulering krijgen zolang er meerdere zijn.
 */
object PatternPhrase {

    /**
     * A variation that contains a line break comes back from decode as several entries.
     */
    private const val SEPARATOR = "\n"

    /** Bewaar de extra variaties leesbaar in één kolom (per regel). */
    fun encode(variations: List<String>): String =
        variations.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(SEPARATOR)

    fun decode(stored: String?): List<String> =
        stored?.split(SEPARATOR)?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * Standaardvraag voor een dagindex. Lege formuleringen tellen niet mee;
     * negatieve dagindexen worden ook rond de pool gewikkeld.
     * Is de pool leeg, dan volgt [primary].
     */
    fun forDay(primary: String, variations: List<String>, dayIndex: Int): String {
        val pool = (listOf(primary) + variations).map { it.trim() }.filter { it.isNotEmpty() }
        // Reached only when every entry is blank; primary is then returned untrimmed.
        if (pool.isEmpty()) return primary
        val idx = ((dayIndex % pool.size) + pool.size) % pool.size
        return pool[idx]
    }
}
