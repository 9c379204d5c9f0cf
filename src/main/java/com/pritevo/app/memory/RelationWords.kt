/*
 * Maps Dutch relationship words in labels and free text to categories, canonical singular words
 * and name–relation pairs, using only immutable tables, so calls keep no state between them.
 * categoryFor scans keyword tables in a fixed priority order. canonicalWord strips a possessive
 * and maps a single word through SYNONYMS or LIST_WORDS, and bareRelationWord, relationIn,
 * sameRelation and splitRelationWord all build on it. parseList walks each line word by word:
 * relationOf spots relation words, isName accepts names, and PLURAL decides how far a trailing
 * relation reaches.
 */
package com.pritevo.app.memory

object RelationWords {

    /**
     * The optional "over" prefix and the word boundaries let "overoma" and "grootouder" match,
     * while a longer word that merely contains "opa" does not.
     */
    private val GRANDPARENT = Regex("\\b(over)?(oma|opa|grootmoeder|grootvader|grootouders?)\\b")
    /**
     * Matched as plain substrings in categoryFor, so a stem such as "verzorg" also catches longer
     * words built on it.
     */
    private val ZORG = listOf("mantelzorg","zorgmedewerker","verzorg","thuiszorg","wijkverpleeg","huishoudelijk","zorgverlener")
    private val VRIEND = listOf("vriend","kennis","buur","collega")
    private val FAMILIE = listOf("broer","zus","moeder","vader","ouder","neef","nicht","oom","tante","zwager","schoonzus","schoon","familie","stief")
    /**
     * Used as word-start patterns in categoryFor, so "man\\b" only matches the whole word "man".
     */
    private val PARTNER = listOf("partner","echtgeno","vrouw","man\\b","vriendin")
    private val KIND = listOf("kind","zoon","zonen","zoons","dochter")

    /**
     * Compared exactly after trimming and lowercasing, and isGeneric also accepts any label
     * containing "sociale netwerk".
     */
    private val GENERIC = setOf("familie","familielid","persoon","persoon in het sociale netwerk","sociale netwerk","contact","contactpersoon","bekende","iemand")

    private val BROAD = setOf("kind","kinderen","kleinkind","kleinkinderen","partner","familie","familielid")

    // Informele vormen → canoniek relatiewoord.
    private val SYNONYMS = mapOf(
        "pa" to "vader", "papa" to "vader", "pappa" to "vader",
        "ma" to "moeder", "mama" to "moeder", "mam" to "moeder", "mamma" to "moeder",
        "opa" to "opa", "oma" to "oma", "oom" to "oom", "tante" to "tante",
        "vriendje" to "vriend",
        "schoonmoeder" to "schoonmoeder", "schoonvader" to "schoonvader",
        "zwager" to "zwager", "schoonzus" to "schoonzus",
        "grootmoeder" to "oma", "grootvader" to "opa",
    )

    // Bezittelijk voornaamwoord aan het begin ("mijn zoon" → "zoon").
    private val POSSESSIVE = Regex("^(mijn|m'n|mn|onze|my|mein|meine|mi)\\s+", RegexOption.IGNORE_CASE)

    /**
     * Each pattern must match the whole word, and plural forms map to the singular, so "zoons" and
     * "zonen" both yield "zoon".
     */
    private val LIST_WORDS: List<Pair<Regex, String>> = listOf(
        Regex("^(echtgenote|vrouw)$") to "vrouw",
        Regex("^(echtgenoot|man)$") to "man",
        Regex("^partner$") to "partner",
        Regex("^(zonen|zoons|zoon)$") to "zoon", Regex("^(dochters|dochter)$") to "dochter",
        Regex("^(kinderen|kind)$") to "kind",
        Regex("^(kleinzonen|kleinzoons|kleinzoon)$") to "kleinzoon", Regex("^(kleindochters|kleindochter)$") to "kleindochter",
        Regex("^(kleinkinderen|kleinkind)$") to "kleinkind",
        Regex("^(schoonzoon|schoonzonen)$") to "schoonzoon", Regex("^(schoondochter|schoondochters)$") to "schoondochter",
        Regex("^(broers|broer)$") to "broer", Regex("^(zussen|zus|zuster)$") to "zus",
        Regex("^moeder$") to "moeder", Regex("^vader$") to "vader",
        Regex("^(neven|neef)$") to "neef", Regex("^(nichten|nicht)$") to "nicht",
        Regex("^(vriendin|vriendinnen)$") to "vriendin", Regex("^(vriend|vrienden)$") to "vriend",
        Regex("^buurvrouw$") to "buurvrouw", Regex("^buurman$") to "buurman",
        Regex("^mantelzorger$") to "mantelzorger",
    )

    /** Zinswoorden (koppelwoordjes, tijd, telwoorden) die nooit voor een naam doorgaan. */
    private val NOT_A_NAME = setOf("en","de","het","een","van","met","in","op","aan","voor","bij","om","of","al","ook","niet","nog","meer","dan","jaar","jaren","lang","geleden","maand","gesproken","gezien","gehoord","woont","wonen","is","zijn","was","waren","heeft","hebben","hij","zij","ze","die","dat","veel","weinig","soms","vaak","even","erg","goed","slecht","meest","vooral","mijn","haar","hun","zijn","heten","heet","beide","allebei","twee","drie","vier","vijf")

    // Meervoudsvormen: alle namen die ervoor staan krijgen deze relatie.
    private val PLURAL = Regex("^(kinderen|zonen|zoons|dochters|broers|zussen|kleinkinderen|kleinzonen|kleinzoons|kleindochters|neven|nichten|vrienden|vriendinnen|schoonzonen|schoondochters)$")

    /**
     * The first matching test wins. "kleinzoon" stops at the klein test, "buurvrouw" stops at
     * VRIEND before PARTNER could see "vrouw", and "schoonzoon" reaches KIND before FAMILIE's
     * "schoon" substring. The lookahead keeps "kleine zus" out of KLEINKIND, so it falls through
     * to FAMILIE.
     */
    fun categoryFor(label: String): RelationCategory {
        val t = label.trim().lowercase()
        if (isGeneric(t)) return RelationCategory.OVERIG
        if (Regex("klein(?!e\\b)").containsMatchIn(t)) return RelationCategory.KLEINKIND
        if (GRANDPARENT.containsMatchIn(t)) return RelationCategory.FAMILIE
        if (ZORG.any { t.contains(it) }) return RelationCategory.ZORGMEDEWERKER_MANTELZORGER
        if (VRIEND.any { t.contains(it) }) return RelationCategory.VRIEND_KENNIS
        if (t.startsWith("schoon") && (t.endsWith("zoon") || t.endsWith("dochter"))) return RelationCategory.KIND
        if (FAMILIE.any { t.contains(it) }) return RelationCategory.FAMILIE
        if (PARTNER.any { Regex("\\b$it").containsMatchIn(t) }) return RelationCategory.PARTNER
        if (KIND.any { Regex("\\b$it").containsMatchIn(t) }) return RelationCategory.KIND
        return RelationCategory.OVERIG
    }

    fun isBroad(label: String): Boolean {
        val s = label.trim().lowercase()
        // isGeneric receives the raw label because it trims and lowercases it itself.
        return s in BROAD || isGeneric(label)
    }

    fun isGeneric(label: String): Boolean {
        val t = label.trim().lowercase()
        return t.isEmpty() || t in GENERIC || t.contains("sociale netwerk")
    }

    private fun canonicalWord(text: String): String? {
        // Typographic apostrophes are normalised first, so "m’n zoon" also loses its possessive.
        // "Mijn pa" becomes "pa" and then "vader".
        val t = POSSESSIVE.replace(text.trim().lowercase().replace('\u2019', '\''), "")
            .trim()
        // Text that still contains whitespace is not a bare relation word, so "zoon Jan" yields
        // null here.
        if (t.isEmpty() || t.any { it.isWhitespace() }) return null
        return SYNONYMS[t] ?: relationOf(t)
    }

    fun isBareRelationWord(name: String): Boolean = canonicalWord(name) != null

    fun bareRelationWord(name: String): String? = canonicalWord(name)

    private fun relationIn(label: String): String? {
        canonicalWord(label)?.let { return it }
        // Falls back to the first token of letters and apostrophes that is a relation word, so
        // "zoon Jan" gives "zoon".
        return label.lowercase().split(Regex("[^\\p{L}']+")).firstNotNullOfOrNull { canonicalWord(it) }
    }

    fun sameRelation(a: String, b: String): Boolean {
        // A label without any relation word never matches, not even against another such label.
        // "zonen" and "zoon" match because both reduce to "zoon".
        val ra = relationIn(a) ?: return false
        return ra == relationIn(b)
    }

    /** "<relatiewoord> <naam>" → (relatiewoord, rest van de naam); null zonder passend relatiewoord. */
    fun splitRelationWord(name: String, relation: String): Pair<String, String>? {
        val parts = name.trim().split(Regex("\\s+"))
        if (parts.size < 2) return null
        // Takes the first token with the same relation and then removes every token equal to it.
        // "zoon Jan" with relation "zoons" gives ("zoon", "Jan").
        val rel = parts.firstOrNull { sameRelation(it, relation) } ?: return null
        return rel to parts.filter { it != rel }.joinToString(" ")
    }

    private fun relationOf(word: String): String? {
        val w = word.lowercase()
        return LIST_WORDS.firstOrNull { it.first.matches(w) }?.second
    }

    /**
     * A name has at least two letters, and only the first may be uppercase, so "JAN" and "J" fail.
     * It also must not be a listed filler word or a relation word.
     */
    private fun isName(word: String): Boolean =
        word.matches(Regex("^[\\p{L}][\\p{Ll}]+$")) &&
            word.lowercase() !in NOT_A_NAME &&
            relationOf(word) == null // een relatiewoord is nooit een naam

    private fun display(word: String): String = if (word.isEmpty()) word else word[0].uppercase() + word.substring(1)

    /**
     * Leest een opsomming als "Jan en Piet zonen; dochter Anna" uit. Een relatiewoord na namen
     * geldt voor de laatste naam (of alle namen bij een meervoud); een relatiewoord vóór een naam
     * geldt voor de namen die volgen. Elke naam komt maar één keer terug.
     */
    fun parseList(text: String): List<ListedPerson> {
        if (text.isBlank()) return emptyList()
        val result = mutableListOf<ListedPerson>()
        val seen = mutableSetOf<String>()

        fun add(name: String, relation: String) {
            // Names are deduplicated case-insensitively, and the first relation given to a name is
            // kept.
            if (seen.add(name.lowercase())) result.add(ListedPerson(display(name), relation))
        }

        // Newlines and semicolons separate groups, and pending names and a forward relation never
        // carry across them.
        for (line in text.split(Regex("[\\r\\n;]+"))) {
            // Any non-letter splits words, so "Jan-Willem" is read as two names.
            val words = line.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
            val pending = mutableListOf<String>()
            var forward: String? = null
            for (word in words) {
                val relation = relationOf(word)
                if (relation != null) {
                    if (pending.isNotEmpty()) {
                        // For "Jan en Piet zonen", both names are pending and "zonen" is plural,
                        // so both get "zoon". With singular "zoon", only Piet would get it and Jan
                        // would be dropped.
                        if (PLURAL.matches(word.lowercase())) {
                            pending.forEach { add(it, relation) }
                        } else {
                            add(pending.last(), relation)
                        }
                        pending.clear()
                        forward = null
                    } else {
                        // A relation before any name stays active for all following names, so
                        // "dochter Anna Eva" gives both names "dochter".
                        forward = relation
                    }
                    continue
                }
                // "en" is in NOT_A_NAME, so skipping it here stops it from clearing the pending
                // names.
                if (word.lowercase() == "en") continue
                if (!isName(word)) {
                    forward = null
                    pending.clear()
                    continue
                }
                val carried = forward
                if (carried != null) {
                    add(word, carried)
                } else {
                    // Names still pending when the line ends get no entry.
                    pending.add(word)
                }
            }
        }
        return result
    }

    data class ListedPerson(val name: String, val relation: String)
}
