package com.pritevo.app.proactive

/**
 * Maps a free-text companion answer to one of the offered options, locally.
 * Medication intake answer → exact or contained label → keyword overlap →
 * Dutch/English yes-no.
 */
object ProactiveResponseMatcher {

    /**
     * Only leading and trailing whitespace and ".!?," are removed, so "Ja!" becomes "ja" but inner
     * punctuation stays.
     */
    private fun normalize(text: String): String =
        text.lowercase().trim().trim('.', '!', '?', ',')

    private val stopwords = setOf(
        // Nederlands
        "ik", "moet", "het", "de", "een", "wat", "is", "mijn", "je", "voor", "aan", "op",
        "wil", "graag", "dat", "even", "kun", "kan", "nu", "wel", "niet", "zou", "heb", "hebt",
        "heeft", "hebben", "had", "hadden", "ben", "bent", "zijn", "was", "waren", "ook",
        "nog", "maar",
        // English
        "the", "and", "you", "your", "have", "has", "had", "i've", "i'm", "was", "were",
        "are", "can", "could", "would", "will", "please", "just", "now", "not", "yes",
        "for", "with", "what", "that", "this", "them", "they", "some", "any", "too",
        "also", "still", "but",
    )

    /**
     * The text is split on single spaces, and words of one or two letters are dropped, so "ja"
     * never counts but "nee" does.
     */
    private fun significantWords(text: String): Set<String> =
        normalize(text).split(" ")
            .filter { it.length > 2 && it !in stopwords }
            .toSet()

    private fun containsWord(haystack: String, needle: String): Boolean =
        Regex("(?<![\\p{L}\\p{N}])${Regex.escape(needle)}(?![\\p{L}\\p{N}])").containsMatchIn(haystack)

    fun match(text: String, options: List<InteractionOption>): InteractionOption? {
        if (options.isEmpty()) return null
        val t = normalize(text)
        if (t.isEmpty()) return null

        val takenOption = options.firstOrNull { it.action == "medication.confirm_taken" }
        // The raw text is checked first, so a clear intake answer returns the taken option even
        // when another label would also match.
        if (takenOption != null && MedicationIntakeAnswer.isTaken(text)) {
            return takenOption
        }

        // A negated intake answer can never pick the "taken" option
        var poolMissed = options
        if (takenOption != null && MedicationIntakeAnswer.isNegated(text)) {
            poolMissed = options - takenOption
        }

        // 1. Exact or contains on label
        poolMissed.firstOrNull { opt ->
            val label = normalize(opt.label)
            // Either direction counts, as whole words, so "oefenzin" matches a label
            // "oefenzin doen" and the reverse; the first option in list order wins.
            label == t || containsWord(label, t) || containsWord(t, label)
        }?.let { return it }

        // 2. Keyword overlap (≥1 shared significant word between text and the
        //    label). The highest-scoring option wins, so "nee, liever oefenzin"
        //    maps to the label that shares "oefenzin" rather than to an option
        //    by position.
        val normalizedSpoken = text.trim()
        if (significantWords(normalizedSpoken).isNotEmpty()) {
            val spokenWords = significantWords(normalizedSpoken)
            val scored = poolMissed.map { opt ->
                opt to significantWords(opt.label).intersect(spokenWords).size
            }
            // On equal scores maxByOrNull keeps the earlier option, so ties fall back to list
            // order.
            val top = scored.maxByOrNull { it.second }
            if (top != null && top.second > 0) return top.first
        }

        // 3. Yes / no heuristics (Dutch + English)
        val yes = setOf(
            "ja", "jazeker", "jawel", "graag", "prima", "oke", "ok", "goed",
            "yes", "yeah", "yep", "yes please", "sure", "okay", "fine", "of course",
        )
        val no = setOf(
            "nee", "nope", "laat maar", "niet nu", "no", "no thanks", "no thank you",
            "not now", "never mind", "not today",
        )
        // The whole normalized text must equal an entry, so "ja, graag" matches neither set. These
        // use the full list, not the narrowed pool. "No" picks the second option, or the last
        // one, but never the taken option.
        if (t in yes) return options.firstOrNull()
        if (t in no) return options.getOrNull(1)?.takeIf { it != takenOption }
            ?: (options - takenOption).lastOrNull()

        return null
    }
}
