package com.pritevo.app.memory

/**
 * One semantic identity for a memory, so that a phrasing difference ("sliep slecht" vs
 * "geslapen") does not split one fact into several rows.
 *
 * Identity is computed from SUBJECT + ACT + OBJECT, never from wording:
 *
 *  * SUBJECT — "host", "user", "ik", "mij" and the host's own name all mean the same person; a
 *    memory about someone else keeps its specific token.
 *  * ACT — the shared predicate: "mood.low" covers sombre/sad/verdrietig, a fall is a fall
 *    whatever the language. Each word of the predicate is looked up in [ACTS]; the first word
 *    that is listed decides the act ("sliep slecht" → "sleep").
 *  * OBJECT — lowercased and split into words; glue words and words that map to the same act
 *    are dropped.
 */
data class MemoryKey(
    val subject: String,
    val predicate: String,
    val objectValue: String,
) {
    /** Same subject, same predicate, same object — the entry is reinforced. */
    fun sameFactAs(other: MemoryKey): Boolean =
        subject == other.subject && predicate == other.predicate && objectValue == other.objectValue

    /**
     * Same subject, same predicate, DIFFERENT object — the one case that is a correction rather
     * than a parallel fact. Two habits, a mood and a fall are all legitimate
     * coexistence: only single-valued predicates speak here.
     */
    fun contradicts(other: MemoryKey): Boolean =
        subject == other.subject && predicate == other.predicate && objectValue != other.objectValue &&
            predicate in SINGLE_VALUED

    companion object {
        /**
         * Matched against the whole trimmed, lowercased subject, not word by word, so "de
         * gebruiker" has to be listed as one entry.
         */
        private val HOST_ALIASES = setOf(
            "host", "user", "ik", "mij", "me", "mezelf", "de gebruiker", "gebruiker", "de host",
            "bewoner", "de bewoner",
        )

        /** Words that carry no fact and must not make two phrasings look different. */
        internal val GLUE = setOf(
            "on", "op", "at", "in", "om", "met", "van", "de", "het", "een", "the", "a", "of",
            "is", "was", "were", "has", "had", "have", "heeft", "hebben", "zich", "je", "zijn",
            "haar", "and", "en", "to", "voor",
        )

        /**
         * word → act. Matched per whole WORD, so "sliep"/"slieep"/"slept"/"slaap" agree.
         * First hit in word order wins; an unknown predicate remains as is.
         */
        private val ACTS = mapOf(
            "somber" to "mood.low", "sombereness" to "mood.low", "somberheid" to "mood.low",
            "sadness" to "mood.low", "sad" to "mood.low", "verdriet" to "mood.low",
            "verdrietig" to "mood.low", "loneliness" to "mood.low", "eenzaam" to "mood.low",
            "eenzaamheid" to "mood.low", "mood" to "mood.low", "experienced" to "mood.low",
            "ervaart" to "mood.low", "voelde" to "mood.low", "voelt" to "mood.low",
            "appointment" to "appointment", "afspraak" to "appointment",
            "ziekenhuisafspraak" to "appointment", "scheduled" to "appointment",
            "planned" to "appointment", "visit" to "appointment", "bezoek" to "appointment",
            "gevallen" to "fall", "valpartij" to "fall", "val" to "fall",
            "geslapen" to "sleep", "slept" to "sleep", "sliep" to "sleep", "slieep" to "sleep",
            "slaap" to "sleep", "nacht" to "sleep",
            "gegeten" to "meal", "eaten" to "meal", "ate" to "meal", "eet" to "meal",
            "ontbijt" to "meal", "avondeten" to "meal",
            "gedronken" to "drink", "dronk" to "drink", "drank" to "drink", "drinks" to "drink",
            "drinkt" to "drink",
            "bedtime" to "bedtime", "bedtijd" to "bedtime",
            "verjaardag" to "birthday", "birthday" to "birthday",
        )

        /** Predicates with at most one live object per subject, in normalised form. */
        private val SINGLE_VALUED = setOf(
            "bedtime", "birthday", "family_relation",
            "coffee_habit", "tea_habit", "evening_routine", "final_drink",
            "important_contacts", "lonely_periods", "weekly_activity",
        ).map { predicate(it) }.toSet()

        /** Build the key from stored or surfaced row fields. */
        fun of(subject: String, predicate: String, objectValue: String, hostName: String): MemoryKey {
            // The act is resolved first because objectValue drops any object word that maps to
            // that same act.
            val act = predicate(predicate)
            return MemoryKey(subject(subject, hostName), act, objectValue(objectValue, act))
        }

        /**
         * Aliases and the host's own name collapse to "host", ignoring case and surrounding
         * spaces, and a blank subject also counts as the host. Any other subject is kept
         * lowercased.
         */
        fun subject(raw: String, hostName: String): String {
            val s = raw.trim().lowercase()
            if (s.isBlank()) return "host"
            val host = hostName.trim().lowercase()
            return if (s in HOST_ALIASES || (host.isNotBlank() && s == host)) "host" else s
        }

        /**
         * Underscores count as spaces, so "coffee_habit" becomes "coffee habit". SINGLE_VALUED is
         * built through this function so both sides share that form.
         */
        fun predicate(raw: String): String {
            val words = raw.trim().lowercase()
                .replace('_', ' ')
                .split(Regex("[^\\p{L}\\p{N}]+"))
                .filter { it.isNotBlank() && it !in GLUE }
            // If every word is glue or punctuation, the trimmed, lowercased raw text is kept, so
            // "the" stays "the" instead of becoming empty.
            if (words.isEmpty()) return raw.trim().lowercase()
            // Word order decides: "slept after visit" gives "sleep", not "appointment".
            for (word in words) ACTS[word]?.let { return it }
            return words.joinToString(" ")
        }

        /**
         * With act "sleep", "slecht geslapen" becomes "slecht". With the default empty act, only
         * glue words are removed.
         */
        fun objectValue(raw: String, act: String = ""): String {
            // `:` and `-` do not split words.
            val words = raw.trim().lowercase()
                .split(Regex("[^\\p{L}\\p{N}:-]+"))
                .filter { it.isNotBlank() && it !in GLUE && ACTS[it] != act }
            // As in predicate, an object made only of glue words keeps its raw lowercased text.
            return if (words.isEmpty()) raw.trim().lowercase() else words.joinToString(" ")
        }
    }
}
