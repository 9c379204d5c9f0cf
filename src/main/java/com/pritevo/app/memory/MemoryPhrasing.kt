package com.pritevo.app.memory

import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.proactive.AppointmentTriggerSource

/**
 * Turns a stored memory row into one short, readable sentence for display.
 * A row is kept apart into subject, predicate (the fact key) and object (the
 * fact value); this object phrases those parts as a single sentence.
 *
 * Rows without a clean reading yield null instead of being shown raw.
 * Purely display-side: nothing here writes back to storage.
 */
object MemoryPhrasing {

    /**
     * The minimal input row, detached from any storage entity so this object can
     * be used from plain strings.
     */
    data class Row(
        val type: String,
        val subject: String,
        val predicate: String,
        val objectValue: String,
    )

    /**
     * Keys are lowercase with underscores because readable normalises predicates that way. A key
     * present here but not in KEYS_EN falls back to raw predicate phrasing on English screens
     * only.
     */
    private val KEYS: Map<String, String> = mapOf(
        "weekly_activity" to "Je doet iedere week %s",
        "avoids_topic" to "Je praat liever niet over %s",
        "avoids_activity" to "Je houdt niet van %s",
        "conversation_topic" to "Je praat graag over %s",
        "interest_notes" to "Je hebt belangstelling voor %s",
        "hobby" to "Je hobby is %s",
        "hobby_notes" to "Je hobby is %s",
        "preferred_drinks" to "Je drinkt graag %s",
        "coffee_habit" to "Over koffie: %s",
        "tea_habit" to "Thee drink je %s",
        "likes_food" to "Je eet graag %s",
        "dislikes_food" to "Je vindt %s niet lekker",
        "evening_routine" to "'s Avonds doe je %s",
        "final_drink" to "Voor het slapen drink je %s",
        "important_contacts" to "Belangrijk voor je zijn %s",
        "familie_feit" to "%s",
        "familie_notitie" to "%s",
        "belangrijke_datum" to "%s",
        "lonely_periods" to "Je bent vaak alleen op %s",
        "toestaat_communicatie_over" to "Narea mag %s bespreken",
        "bedtime" to "Je gaat meestal om %s naar bed",
        "verjaardag" to "%s is jarig",
        "is_gevallen" to "Je bent gevallen op %s",
        "had_symptoms_on" to "Je voelde je niet goed op %s",
        "was_somber_on" to "Je voelde je somber op %s",
        "scam_alert" to "Er is geprobeerd je op te lichten: %s",
    )

    private val KEYS_EN: Map<String, String> = mapOf(
        "weekly_activity" to "Every week you do %s",
        "avoids_topic" to "You'd rather not talk about %s",
        "avoids_activity" to "You don't like %s",
        "conversation_topic" to "You like talking about %s",
        "interest_notes" to "You're interested in %s",
        "hobby" to "Your hobby is %s",
        "hobby_notes" to "Your hobby is %s",
        "preferred_drinks" to "You like to drink %s",
        "coffee_habit" to "About coffee: %s",
        "tea_habit" to "You drink your tea %s",
        "likes_food" to "You like to eat %s",
        "dislikes_food" to "You don't like %s",
        "evening_routine" to "In the evening you do %s",
        "final_drink" to "Before bed you drink %s",
        "important_contacts" to "Important to you are %s",
        "familie_feit" to "%s",
        "familie_notitie" to "%s",
        "belangrijke_datum" to "%s",
        "lonely_periods" to "You are often alone on %s",
        "toestaat_communicatie_over" to "Narea may discuss %s",
        "bedtime" to "You usually go to bed at %s",
        "verjaardag" to "%s has a birthday",
        "is_gevallen" to "You fell on %s",
        "had_symptoms_on" to "You didn't feel well on %s",
        "was_somber_on" to "You felt down on %s",
        "scam_alert" to "Someone tried to scam you: %s",
    )

    /** Predicates that count as family-entered facts. */
    val FAMILY_ENTERED: Set<String> = setOf(
        "weekly_activity", "avoids_topic", "avoids_activity", "conversation_topic",
        "interest_notes", "hobby", "hobby_notes", "preferred_drinks", "coffee_habit",
        "tea_habit", "likes_food", "dislikes_food", "evening_routine", "final_drink",
        "important_contacts", "lonely_periods", "toestaat_communicatie_over",
        "familie_notitie", "belangrijke_datum",
    )

    /** Bookkeeping predicates that are never shown. */
    private val IGNORED_PREDICATES: Set<String> = setOf(
        "notified", "delivered", "reminded",
    )

    /** Row types phrased directly from their subject and object columns. */
    private val RELATION_TYPES: Map<String, (Row, Boolean) -> String?> = mapOf(
        "RELATIONSHIP" to { row: Row, dutch: Boolean ->
            val who = row.subject.trim()
            val what = row.objectValue.trim()
            // With both parts non-blank the sentence has at least four words, so finish's minimum
            // never rejects it. Only the object is checked for English.
            if (who.isBlank() || what.isBlank() || (dutch && isEnglish(what))) null else
            finish(who + (if (dutch) " is je " else " is your ") + what)
        },
    )

    /** Manual-family rows whose object IS the sentence body. */
    private val HUMAN_WRITTEN: Set<String> =
        setOf("familie_feit", "familie_notitie", "belangrijke_datum")

    /** English words whose presence marks a text as English. */
    private val ENGLISH_MARKERS: Set<String> = setOf(
        "experienced", "visited", "slept", "woke", "drinks", "drank", "ate",
        "eaten", "eating", "enjoys", "prefers", "denied", "wants", "planned",
        "scheduled",
        "appointment", "hospital", "headache", "sadness", "loneliness",
        "mood", "felt", "unwell", "daily", "regularly", "three", "cups",
        "call",
        "called", "breakfast", "visit", "and", "but", "the", "from",
        "with",
        "phone", "scam", "attempt", "regarding", "jewelry", "police",
        "about", "fraud",
    )

    /** An ISO date (yyyy-MM-dd) inside a stored value. */
    private val ISO_DATE = Regex("(\\d{4})-(\\d{2})-(\\d{2})")

    /** Month names used when spelling out dates. */
    private val MONTHS_EN = listOf(
        "January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December",
    )

    /**
     * Indexed by month number minus one, so it must stay in calendar order and twelve long, like
     * MONTHS_EN.
     */
    private val MONTHS = listOf(
        "januari", "februari", "maart", "april", "mei", "juni", "juli",
        "augustus", "september", "oktober", "november", "december",
    )

    /** Words that mark a line as a statement about someone's birthday. */
    private val BIRTHDAY_WORDS = setOf("jarig", "birthday", "verjaardag")

    /**
     * Glue words dropped from a birthday line's fold key, so different
     * phrasings of the same birthday produce the same key.
     */
    private val BIRTHDAY_GLUE =
        setOf("is", "has", "a", "een", "van", "heeft")

    /**
     * Maps related word forms to a shared root for the fold key, so
     * same-meaning phrasings of one fact match. An empty root drops the word.
     */
    private val STEM_ALIASES = mapOf(
        "somberheid" to "somber", "sombere" to "somber", "sombereness" to "somber",
        "verdrietig" to "verdriet", "verdriet" to "verdriet",
        "eenzaam" to "eenzaamheid",
        "voelde" to "voel", "voelt" to "voel", "ervaart" to "voel", "voel" to "voel",
        "gevallen" to "gevallen",
        "recent" to "gevallen",
        "augustus" to "", "september" to "", "oktober" to "", "juli" to "", "juni" to "",
        "half" to "", "twaalf" to "", "avonds" to "", "meestal" to "", "naar" to "", "gaat" to "",
    )

    /** One readable sentence for the row, or null when the row has no clean reading. */
    fun readable(row: Row, lang: String = HostLanguage.current): String? {
        val dutch = HostLanguage.isDutch(lang)
        val predicate = row.predicate.trim()
        val obj = row.objectValue.trim()
        // A row with only a predicate or only an object goes on; only both blank stops here.
        if (predicate.isBlank() && obj.isBlank()) return null
        // Relation types win over the predicate. Their result, null included, is final, and no
        // template or fallback is tried.
        RELATION_TYPES[row.type]?.let { return it(row, dutch) }
        // Hand-written facts store the sentence body as the object, so no
        // English check applies.
        if (predicate.lowercase() in HUMAN_WRITTEN) {
            // Two words are enough for a hand-written sentence.
            return if (obj.isNotBlank()) finish(humanise(obj, dutch), minWords = 2) else null
        }
        // This runs before the English check, so a birthday object is shown on a Dutch screen even
        // when it contains an English marker.
        if (predicate.lowercase() == "verjaardag") {
            // The person whose birthday it is becomes the subject of the sentence.
            val name = AppointmentTriggerSource.birthdayNameFrom(obj) ?: obj
            return if (name.isNotBlank()) finish(name + (if (dutch) " is jarig" else " has a birthday"), minWords = 2) else null
        }
        // English values are not shown on a Dutch screen.
        if (dutch && isEnglish(obj)) return null
        if (predicate.lowercase() in IGNORED_PREDICATES) return null

        val map = if (dutch) KEYS else KEYS_EN
        // The lookup key is the predicate lowercased with spaces turned into underscores, so
        // "Weekly Activity" finds "weekly_activity". Tabs and other whitespace are not converted.
        val template = map[predicate.lowercase().replace(' ', '_')]
        if (template != null) {
            // Plain replace rather than format, so a '%' inside the object cannot break the
            // template.
            return finish(template.replace("%s", humanise(obj, dutch)))
        }
        // Fallback for predicates without a template: phrase from the
        // predicate's own text, unless it is English on a Dutch screen.
        if (predicate.isNotBlank() && !(dutch && isEnglish(predicate))) {
            val body = humanise(obj, dutch)
            // When one of predicate and object contains the other, show only
            // the longer one; otherwise join them with a dash.
            val display = if (body.isNotBlank()) {
                val p = predicate.lowercase()
                val b = body.lowercase()
                when {
                    // The comparison ignores case. Predicate "koffie" with object "zwarte koffie"
                    // shows only "zwarte koffie".
                    p.contains(b) -> predicate            // predicate already holds the object
                    b.contains(p) -> body                 // object already holds the predicate
                    else -> "$predicate \u2014 $body"     // separate predicate from object
                }
            } else predicate
            // The dash counts as a word in finish, so "tuin — ja" passes the three-word minimum. A
            // lone one-word predicate with no object returns null.
            return finish(display)
        }
        return null
    }

    /**
     * The line shown for one canonical memory: its display text when set,
     * otherwise the readable phrasing of its row, otherwise its summary.
     */
    fun screenText(m: CanonicalMemory, lang: String = HostLanguage.current): String? {
        // A blank displayText counts as unset. The summary is used only when readable returns
        // null.
        val display = m.displayText?.trim()
        if (!display.isNullOrEmpty()) return display
        return readable(
            Row(m.type.name, m.subject, m.predicate, m.objectValue),
            lang,
        ) ?: m.summary.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * The readable sentences for a row set: unreadable rows are dropped and
     * lines with the same fold key collapse to one. The first occurrence wins.
     */
    fun readableLines(rows: List<Row>, lang: String = HostLanguage.current): List<String> {
        // LinkedHashMap keeps the rows' input order, and putIfAbsent keeps the first line for each
        // key.
        val seen = LinkedHashMap<String, String>()
        for (row in rows) {
            val line = readable(row, lang) ?: continue
            seen.putIfAbsent(foldKey(line), line)
        }
        return seen.values.toList()
    }

    /** True when the predicate belongs to the family-entered facts. */
    fun isFamilyEntered(predicate: String): Boolean =
        predicate.trim().lowercase().replace(' ', '_') in FAMILY_ENTERED

    /** True when any word of the text is an English marker. */
    internal fun isEnglish(text: String): Boolean {
        // Only a-z count as word letters, so accented or digit-bearing text is cut apart at those
        // characters. Only whole marker words match: "eaten" matches, "beaten" does not.
        val words = text.lowercase().split(Regex("[^a-z]+")).filter { it.isNotBlank() }
        return words.any { it in ENGLISH_MARKERS }
    }

    /** Trims the text and spells out ISO dates in the chosen language. */
    private fun humanise(text: String, dutch: Boolean = true): String {
        // The pattern is not anchored, so a date inside longer text is spelled out in place. Month
        // "03" with day "05" becomes "5 maart" (or "5 March") followed by the year. A month
        // outside 01–12 leaves the match unchanged.
        val out = ISO_DATE.replace(text.trim()) { m ->
            val month = (if (dutch) MONTHS else MONTHS_EN).getOrNull(m.groupValues[2].toInt() - 1)
                ?: return@replace m.value
            "${m.groupValues[3].trimStart('0')} $month ${m.groupValues[1]}"
        }
        return out
    }

    /**
     * One clean sentence: underscores as spaces, whitespace collapsed,
     * trailing punctuation removed, first letter capital, exactly one period
     * at the end. Null when fewer than [minWords] words remain.
     */
    private fun finish(raw: String, minWords: Int = 3): String? {
        // Underscores become spaces before whitespace is collapsed, so "bed_time" counts as two
        // words toward minWords.
        val sequence =  raw.replace('_', ' ')
        val tidy = sequence
            .replace(Regex("\\s+"), " ")
            .trim()
            .trimEnd('.', ',', ';')
        // Too little to be a sentence.
        return if (tidy.isBlank() || tidy.split(" ").size < minWords) {
            null
        } else {
            tidy.replaceFirstChar { it.uppercase() } + "."
        }
    }

    /**
     * A line's identity for deduplication: lowercase words without
     * punctuation, short words (or, in birthday lines, glue words) dropped,
     * stem aliases applied, then distinct and sorted, so differently framed
     * sentences about the same fact share one key.
     */
    internal fun foldKey(line: String): String {
        // Unlike isEnglish, \p{L} keeps accented letters inside a word. A leading empty token from
        // the split is removed by the filters that follow.
        val all = line.lowercase().replace(Regex("[^\\p{L}\\p{N}\\s]"), " ").split(Regex("\\s+"))
        // Birthday lines keep every word except glue words; other lines keep
        // only words longer than three letters.
        val birthday = all.any { it in BIRTHDAY_WORDS }
        // Keys ignore word order and word form. "Je voelde je somber." keeps voelde and somber,
        // while "Je voelt somberheid." keeps voelt and somberheid. Both alias to "somber voel", so
        // readableLines keeps only the first. mapNotNull never drops anything here; an alias of ""
        // is removed by the blank filter below.
        return all
            .filter { w -> if (birthday) w.isNotBlank() && w !in BIRTHDAY_GLUE else w.length > 3 }
            .mapNotNull { STEM_ALIASES[it] ?: it }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .joinToString(" ")
    }
}
