package com.pritevo.app.memory

/**
 * Overlap-check: bepaalt of een nieuwe tekst hetzelfde onderwerp heeft als een
 * bestaand patroon, op basis van gelijkenis in de omschrijvende woorden.
 * Geen Android-dependencies.
 */
object JournalPatternDeduper {
    /** Minimaal aantal inhoudswoorden per tekst om überhaupt te vergelijken. */
    private const val MIN_CONTENT_WORDS = 3

    /** Minimaal aandeel overlappende inhoudswoorden (t.o.v. de kortste zin) om als dekkend te gelden. */
    private const val OVERLAP_THRESHOLD = 0.6

    /** Woorden zonder onderscheidend vermogen die anders spurieus zouden overlappen. */
    private val STOPWORDS = setOf(
        "vandaag", "vanmiddag", "vanavond", "vanmorgen", "vanochtend", "kunnen", "kunt", "hebt",
        "heeft", "gaat", "gaan", "even", "nog", "niet", "maar", "voor", "voordat", "wordt", "worden",
        "deze", "voor",
    )

    /**
     * Gaan [a] en [b] over hetzelfde onderwerp? Vergelijkt op de omschrijvende
     * woorden; beide teksten moeten minstens [MIN_CONTENT_WORDS] inhoudswoorden hebben.
     */
    fun isSameSubject(a: String, b: String): Boolean {
        // Both are sets, so a word repeated within one text counts only once toward the overlap.
        val wordsA = contentWords(a)
        val wordsB = contentWords(b)
        // This guard also keeps the divisor below at 3 or more, so the ratio never divides by
        // zero.
        if (wordsA.size < MIN_CONTENT_WORDS || wordsB.size < MIN_CONTENT_WORDS) return false
        val overlap = wordsA.intersect(wordsB).size.toDouble()
        // The ratio is taken against the smaller set: 5 and 4 words sharing 3 gives 3/4 = 0.75,
        // which passes.
        return overlap / minOf(wordsA.size, wordsB.size) >= OVERLAP_THRESHOLD
    }

    /**
     * Welk bestaand patroon uit [existing] dekt [newText] al? `null` als er geen
     * overlap is. Bij meerdere treffers wint het oudste patroon.
     */
    fun coveringPattern(newText: String, existing: List<JournalPattern>): JournalPattern? =
        existing.sortedBy { it.createdAt }.firstOrNull { isSameSubject(newText, it.description) }

    // Niet-letters worden spaties; woorden korter dan 4 tekens en stopwoorden vallen af.
    private fun contentWords(text: String): Set<String> =
        text.lowercase()
            .map { if (it.isLetter()) it else ' ' }
            .joinToString("")
            .split(' ')
            .filter { it.length >= 4 && it !in STOPWORDS }
            .toSet()
}
