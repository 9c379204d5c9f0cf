/*
 * Assigns a free question text to exactly one of five domains by keyword matching, and supplies a
 * rotating pool of open questions for that domain in Dutch or English. Input is lowercased first.
 * A blank text or one that mentions medication becomes OTHER, and so does a text that hits zero
 * domains or several. questionForDay ties the parts together: it classifies the primary text,
 * fetches the pool for that domain, hour and language, and picks one entry by day index. When the
 * pool is empty it falls back to PatternPhrase.forDay. The object holds only fixed lists and keeps
 * no state between calls.
 */
package com.pritevo.app.memory

import com.pritevo.app.locale.HostLanguage

/**
 * Neutrale domeingroeperingen voor patronen die in vraagteksten verscholen zitten.
 *
 * Vijf domeinen: drinken, eten, slapen, bewegen, stemming.
 *
 * Medicatie valt bewust buiten de domeinen: een tekst die medicatie noemt
 * krijgt nooit een domein.
 */
object PatternDomains {

    /**
     * Dutch and English medication terms. Both mentionsMedication and of test them as plain
     * substrings of the lowercased text, so a term also counts inside a longer word.
     */
    private val MEDICATION = listOf(
        "medicijn", "medicatie", "pil", "pillen", "tablet", "dosis", "innemen", "druppels", "insuline",
        "medication", "pill", "tablet", "dose",
    )

    // "inname" telt als medicatie, behalve in "vochtinname".
    private val MEDICATION_INTAKE = Regex("(?<!vocht)inname")

    // Volgorde = domeinvolgorde.
    private val KEYWORDS: List<Pair<PatternDomain, List<String>>> = listOf(
        PatternDomain.DRINK to listOf(
            "drink", "drinken", "gedronken", "drinkt", "thee", "koffie", "water", "cola",
            "limonade", "sap", "glas", "glaasje", "kopje", "kopjes", "bakje", "bakkie", "vocht", "dorst", "drank",
            "drinking", "tea", "coffee", "cup", "glass", "fluid",
        ),
        PatternDomain.MEAL to listOf(
            "eten", "eet", "gegeten", "maaltijd", "ontbijt", "lunch", "avondeten", "warm eten",
            "boterham", "brood", "fruit", "hapje", "trek",
            "eating", "meal", "breakfast", "dinner", "lunch", "food",
        ),
        PatternDomain.SLEEP to listOf(
            "slaap", "slapen", "geslapen", "bed", "dutje", "middagdut", "rust", "uitrusten",
            "moe", "sleep", "nap", "rest", "tired",
        ),
        PatternDomain.MOVEMENT to listOf(
            "wandel", "wandelen", "lopen", "gelopen", "bewegen", "beweging", "buiten",
            "fietsen", "tuin", "oefening", "walk", "walking", "move", "movement", "exercise", "outside",
        ),
        PatternDomain.MOOD to listOf(
            "humeur", "stemming", "chagrijnig", "somber", "verdrietig", "eenzaam", "onrustig",
            "gespannen", "vrolijk", "mood", "grumpy", "sad", "lonely", "restless",
        ),
    )

    /** Avond-/nachtvensters vragen naar slaapVOORBEREIDING, niet naar eerder gemiste slaap. */
    fun isEvening(hour: Int): Boolean = hour >= 18 || hour < 5

    /** True bij medicatie-jargon. */
    fun mentionsMedication(text: String?): Boolean {
        // Lowercasing makes the check case-insensitive. A null text becomes empty, where no term
        // and no intake match can occur, so null and empty both return false.
        val t = text?.lowercase().orEmpty()
        // The lookbehind skips 'inname' only when 'vocht' directly precedes it. So 'vochtinname'
        // is not medication, but 'de inname' is.
        return MEDICATION.any { it in t } || MEDICATION_INTAKE.containsMatchIn(t)
    }

    /**
     * Wijst een domein toe — exact ÉÉN: treft een tekst geen of meerdere domeinen,
     * dan is het eerlijker er níéts van te constateren dan het gokken. Medicatie
     * valt buiten het domeinmodel en krijgt geen domein.
     */
    fun of(text: String?): PatternDomain {
        // All keywords are lowercase, so the text is lowercased to match them. Null becomes empty.
        val t = text?.lowercase().orEmpty()
        // Blank and null texts get OTHER before any keyword scan runs.
        if (t.isBlank()) return PatternDomain.OTHER
        // This is the same test as mentionsMedication, run before domain matching so that
        // medication wins. 'pil met water' contains the DRINK keyword 'water' but still yields
        // OTHER.
        if (MEDICATION.any { it in t } || MEDICATION_INTAKE.containsMatchIn(t)) return PatternDomain.OTHER
        // Keeps every domain with at least one keyword hit according to hasKeyword. A domain
        // appears once however many of its words match, so 'thee en koffie' gives a single DRINK
        // entry.
        val matches = KEYWORDS.filter { (_, words) -> words.any { hasKeyword(t, it) } }
        // Returns a domain only when exactly one matched. 'koffie bij de lunch' hits DRINK through
        // 'koffie' and MEAL through 'lunch', so it gives OTHER. A text with no keyword gives OTHER
        // as well.
        return if (matches.size == 1) matches.first().first else PatternDomain.OTHER
    }

    /** Open variaties per domein; voor slaap afhankelijk van avond, ochtend of rest van de dag. */
    fun openQuestions(domain: PatternDomain, hour: Int = MIDDAY, lang: String = HostLanguage.current): List<String> =
        if (HostLanguage.isDutch(lang)) openQuestionsNl(domain, hour) else openQuestionsEn(domain, hour)

    /**
     * English pools, picked by openQuestions when the language is not Dutch. Every branch except
     * OTHER returns a non-empty list, which questionForDay rotates through by day index.
     */
    private fun openQuestionsEn(domain: PatternDomain, hour: Int): List<String> = when (domain) {
        // Seven entries. With this pool, a DRINK text on day index 3 gets the fourth question.
        PatternDomain.DRINK -> listOf(
            "Have you had enough to drink? What have you had so far today?",
            "How is the drinking going today? What have you had?",
            "Are you still thinking about drinking? What have you had so far?",
            "Have you had something to drink today? Tell me what it was.",
            "Are you managing to drink enough today? What have you had?",
            "Have you had something to drink yet? And what was that?",
            "How much have you had to drink today, do you think?",
        )
        PatternDomain.MEAL -> listOf(
            "Have you eaten enough today? What have you had?",
            "How is the eating going today? What have you had?",
            "Have you eaten something? Tell me what it was.",
            "Are you managing to eat well today? What have you had?",
            "Have you had anything today? And what was that?",
            "Are you still thinking about eating? What have you had so far?",
            "What have you eaten today?",
        )
        // The evening check runs first, so hours 18 to 23 and anything below 5 get bedtime
        // questions. Hours 5 to 11 get questions about the past night. The remaining hours, 12 to
        // 17, get daytime rest questions; this includes the default MIDDAY.
        PatternDomain.SLEEP -> if (isEvening(hour)) listOf(
            "How was your day? Are you going to bed calmly soon?",
            "Are you tired from the day? How do you feel now?",
            "How do you feel at the end of the day?",
            "Are you managing to get to bed on time this evening? How do you feel?",
            "Have you had enough rest today? How was your day?",
            "Has it been a quiet day? How do you feel now?",
            "How is your energy at the end of the day?",
        ) else if (hour in 5..11) listOf(
            "How did you sleep last night?",
            "Did you wake up a bit rested?",
            "Did you manage to sleep a little last night?",
            "How do you feel this morning, a bit rested?",
            "How is your energy this morning?",
            "Did you get up nicely rested?",
            "How was your night?",
        ) else listOf(
            "Have you had enough rest today? How did that go?",
            "Are you a bit rested? How do you feel now?",
            "Have you managed to rest a little today? How did it go?",
            "Are you managing to get enough rest? How is it going?",
            "How is your energy today?",
            "Have you lain down for a bit today? How did that feel?",
            "How do you feel today, a bit rested?",
        )
        PatternDomain.MOVEMENT -> listOf(
            "Have you been moving around today? What did you do?",
            "Have you done anything today? Tell me.",
            "Have you been outside today? How was it?",
            "Are you managing to keep moving today? What did you do?",
            "Have you moved around a bit today? What was it?",
            "How are your legs today? Have you been out and about?",
            "What have you been up to today?",
        )
        // Six entries against seven in the other pools, so mood questions repeat every six days:
        // day index 6 gives the first question again.
        PatternDomain.MOOD -> listOf(
            "How do you feel today?",
            "How are you doing today? Tell me.",
            "How has your day been so far?",
            "What is going well today?",
            "Is there something on your mind today?",
            "How is your mood today?",
        )
        // The empty list makes questionForDay fall back to the stored phrasings.
        PatternDomain.OTHER -> emptyList()
    }

    /**
     * Dutch counterpart of openQuestionsEn, with the same domains, the same hour split and the
     * same list sizes, so a given day index wraps to the same position in either language.
     */
    private fun openQuestionsNl(domain: PatternDomain, hour: Int): List<String> = when (domain) {
        PatternDomain.DRINK -> listOf(
            "Heb je al genoeg gedronken? Wat heb je al op vandaag?",
            "Hoe gaat het met drinken vandaag? Wat heb je zoal gehad?",
            "Denk je nog aan het drinken? Wat heb je tot nu toe gehad?",
            "Heb je vandaag al wat gedronken? Vertel eens wat het was.",
            "Lukt het je om genoeg te drinken vandaag? Wat heb je gehad?",
            "Heb je al wat te drinken gehad? En wat was dat dan?",
            "Hoeveel heb je vandaag al gedronken, denk je?",
        )
        PatternDomain.MEAL -> listOf(
            "Heb je al genoeg gegeten vandaag? Wat heb je gehad?",
            "Hoe gaat het met eten vandaag? Wat heb je zoal gehad?",
            "Heb je al wat gegeten? Vertel eens wat het was.",
            "Lukt het je om goed te eten vandaag? Wat heb je gehad?",
            "Heb je vandaag al iets gehad? En wat was dat?",
            "Denk je nog aan het eten? Wat heb je tot nu toe gehad?",
            "Wat heb je vandaag zoal gegeten?",
        )
        // Same hour split as the English sleep pools. For hour 4, isEvening is true, so the
        // bedtime list is used rather than the morning one.
        PatternDomain.SLEEP -> if (isEvening(hour)) listOf(
            "Hoe was je dag? Ga je zo rustig naar bed?",
            "Ben je moe van de dag? Hoe voel je je nu?",
            "Hoe voel je je aan het eind van de dag?",
            "Lukt het je om vanavond op tijd naar bed te gaan? Hoe voel je je?",
            "Heb je vandaag genoeg rust gehad? Hoe was je dag?",
            "Is het een rustige dag geweest? Hoe voel je je nu?",
            "Hoe is het met je energie aan het eind van de dag?",
        ) else if (hour in 5..11) listOf(
            "Hoe heb je geslapen vannacht?",
            "Ben je een beetje uitgerust wakker geworden?",
            "Heb je een beetje kunnen slapen vannacht?",
            "Hoe voel je je vanochtend, een beetje uitgerust?",
            "Hoe is het met je energie vanochtend?",
            "Ben je lekker uitgerust opgestaan?",
            "Hoe was je nacht?",
        ) else listOf(
            "Heb je vandaag genoeg rust gehad? Hoe ging dat?",
            "Ben je een beetje uitgerust? Hoe voel je je nu?",
            "Heb je vandaag nog even kunnen rusten? Hoe ging het?",
            "Lukt het je om genoeg rust te pakken? Hoe gaat het ermee?",
            "Hoe is het met je energie vandaag?",
            "Heb je vandaag al even gelegen? Hoe voelde dat?",
            "Hoe voel je je vandaag, een beetje uitgerust?",
        )
        PatternDomain.MOVEMENT -> listOf(
            "Ben je vandaag nog in beweging geweest? Wat heb je gedaan?",
            "Heb je vandaag al iets gedaan? Vertel eens.",
            "Ben je vandaag nog naar buiten geweest? Hoe was het?",
            "Lukt het je om in beweging te blijven vandaag? Wat heb je gedaan?",
            "Heb je vandaag al even bewogen? Wat was het?",
            "Hoe is het vandaag met je benen? Ben je nog op pad geweest?",
            "Wat heb je vandaag zoal ondernomen?",
        )
        // Six entries, the same count as the English mood pool.
        PatternDomain.MOOD -> listOf(
            "Hoe voel je je vandaag?",
            "Hoe gaat het met je vandaag? Vertel eens.",
            "Hoe is je dag tot nu toe?",
            "Wat gaat er goed vandaag?",
            "Is er iets wat je vandaag bezighoudt?",
            "Hoe is je humeur vandaag?",
        )
        // OTHER again yields an empty list.
        PatternDomain.OTHER -> emptyList()
    }

    /** Standaardvraag op een dagindex, rekening houdend met domein, uur en taal. */
    fun questionForDay(
        primary: String,
        variations: List<String>,
        dayIndex: Int,
        hour: Int = MIDDAY,
        lang: String = HostLanguage.current,
    ): String {
        // Only primary decides the domain; variations play no part in it. Once a domain is found,
        // the fixed pool replaces both primary and variations.
        val pool = openQuestions(of(primary), hour, lang)
        // Only OTHER has an empty pool. Texts that are unclassifiable, blank or about medication
        // therefore keep their own phrasings through PatternPhrase.forDay.
        if (pool.isEmpty()) return PatternPhrase.forDay(primary, variations, dayIndex)
        // Wraps any dayIndex into range, negatives included. With 7 entries, dayIndex -1 gives (-1
        // + 7) % 7 = 6, the last question, and dayIndex 15 gives (1 + 7) % 7 = 1.
        val idx = ((dayIndex % pool.size) + pool.size) % pool.size
        // The same primary, dayIndex, hour and language always select the same question, so
        // repeated calls on one day agree.
        return pool[idx]
    }

    /** Standaarduur voor aanroepers die geen uur meegeven. */
    const val MIDDAY = 12

    // "moe" counts only as a whole word and "eet"/"eten" only at a word start, so "moeder",
    // "moeilijk" and "weten" do not count; other keywords match as substrings.
    private fun hasKeyword(t: String, word: String): Boolean = when (word) {
        "moe" -> Regex("\\bmoe\\b").containsMatchIn(t)
        "eet", "eten" -> Regex("\\b$word").containsMatchIn(t)
        else -> word in t
    }
}
