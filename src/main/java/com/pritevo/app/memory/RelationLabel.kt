package com.pritevo.app.memory

/** Validation and comparison rules for relation labels. */
object RelationLabel {

    private const val MAX_WORDS = 3

    private val NOT_A_RELATION = setOf(
        "mijn", "m'n", "me", "je", "jouw", "jou", "uw", "u", "zijn", "haar", "hun", "onze", "ons",
        "de", "het", "een", "die", "dat", "is", "was", "en", "van",
        "oudste", "jongste", "middelste", "tweede", "derde", "kleine", "grote", "lieve",
    )

    private val GENERIC_NOUNS = setOf("persoon", "iemand", "contactpersoon", "contact", "degene")

    private val CLAUSE_MARKERS = setOf(
        "die", "dat", "wie", "waar", "wanneer", "omdat", "als",
        "kan", "kunt", "moet", "wordt", "belt", "zorgt", "praat",
        "geval", "noodsituaties", "mee",
    )

    /** Predicate names that are recognised as describing a relation. */
    private val KNOWN_RELATION_PREDICATES = setOf(
        "family_relation",
        "emergency_contact",
    )

    /** Meaningful lowercase words of a label, without filler words and single letters. */
    fun words(label: String): Set<String> {
        // Digits, hyphens and spaces split words; for example, "m'n oudste broer" yields
        // {"broer"}.
        return label.lowercase()
            .split(Regex("[^\\p{L}']+"))
            .map { it.trim('\'') }
            .filter { it.length > 1 && it !in NOT_A_RELATION }
            .toSet()
    }

    /**
     * Surrounding whitespace is ignored, but the match is case-sensitive.
     */
    fun isKnownRelationPredicate(predicate: String): Boolean =
        predicate.trim() in KNOWN_RELATION_PREDICATES

    fun isPlausible(label: String): Boolean {
        val w = words(label)
        // Labels with more than three meaningful words are rejected as likely sentences.
        if (w.isEmpty() || w.size > MAX_WORDS) return false
        // Any verb or clause word marks a description, not a label.
        if (w.any { it in CLAUSE_MARKERS }) return false
        return w.none { it in GENERIC_NOUNS }
    }

    /**
     * Loose matching: shares a meaningful word, or (when either side yields no words)
     * equals trimmed and ignoring case.
     */
    fun same(a: String, b: String): Boolean {
        val aw = words(a)
        val bw = words(b)
        if (aw.isEmpty() || bw.isEmpty()) return a.trim().equals(b.trim(), ignoreCase = true)
        // "oudste zus" and "zus" match through the shared "zus".
        return (aw intersect bw).isNotEmpty()
    }
}
