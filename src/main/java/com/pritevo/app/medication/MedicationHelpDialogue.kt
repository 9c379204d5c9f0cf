package com.pritevo.app.medication

import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.proactive.TriggerSourceType

/**
 * Troubleshoot-in-een-gesprek rond een medicatie-moment.
 *
 * Bepaalt wát er mis is bij het innemen, geeft de eerstvolgende stap in de
 * huistaal en beslist of en via welk kanaal er geëscaleerd wordt. Alles hier
 * is pure functie.
 */
object MedicationHelpDialogue {

    /** Wat er misgaat rond het innemen — het "punt vast". */
    enum class Obstacle {
        /** Kan pot/blister/doosje niet vinden. */
        NOT_FOUND,
        /** Weet niet welk medicijn of hoeveel. */
        WHICH_ONE,
        /** Krijgt de verpakking niet open. */
        CANNOT_OPEN,
        /** Voelt zich niet goed. */
        FEELS_UNWELL,
        /** Zegt het al ingenomen te hebben. */
        ALREADY_TAKEN,
        /** Wil het nu niet innemen. */
        REFUSES,
        /** Onduidelijk. */
        UNCLEAR,
    }

    /** Naar welk kanaal escaleren we. */
    enum class Handoff { NONE, FAMILY_NOTE, EMERGENCY }

    /** Tweetalige keyword-classificatie — deterministisch, de eerste treffer in vaste volgorde wint. */
    fun classify(said: String): Obstacle {
        // All patterns are lowercase, so input is lowered first; blank input never reaches them.
        val s = said.lowercase().trim()
        if (s.isBlank()) return Obstacle.UNCLEAR
        return when {
            // Order decides ties: "ik voel me duizelig, wil niet" is FEELS_UNWELL, not REFUSES, so
            // the emergency path wins over other matches.
            UNWELL.containsMatchIn(s) -> Obstacle.FEELS_UNWELL
            ALREADY.containsMatchIn(s) -> Obstacle.ALREADY_TAKEN
            REFUSAL.containsMatchIn(s) -> Obstacle.REFUSES
            CANNOT_OPEN.containsMatchIn(s) -> Obstacle.CANNOT_OPEN
            WHICH_ONE.containsMatchIn(s) -> Obstacle.WHICH_ONE
            NOT_FOUND.containsMatchIn(s) -> Obstacle.NOT_FOUND
            else -> Obstacle.UNCLEAR
        }
    }

    /**
     * Obstakel waarop in de loop opnieuw gevraagd wordt: alleen voor een
     * MEDICATION-kaart, alleen als er nog niet geholpen is, en alleen voor
     * obstakels uit [IN_LOOP]. Anders null.
     */
    fun inLoopObstacle(
        said: String,
        sourceType: TriggerSourceType,
        alreadyHelped: Boolean,
    ): Obstacle? {
        // After one round of help this returns null whatever was said.
        if (alreadyHelped) return null
        if (sourceType != TriggerSourceType.MEDICATION) return null
        val obstacle = classify(said)
        // FEELS_UNWELL, ALREADY_TAKEN, REFUSES and UNCLEAR give null here, so they are not asked
        // again in the loop.
        return obstacle.takeIf { it in IN_LOOP }
    }

    /**
     * Openingszin — geen vermaning, gewoon een hand reiken, in de huistaal
     * ([HostLanguage]). Is [dosage] leeg, dan wordt alleen [name] genoemd.
     */
    fun opening(
        name: String,
        dosage: String,
        lang: String = HostLanguage.current,
    ): String {
        // Example: "Paracetamol" with "500 mg" gives "Paracetamol, 500 mg"; a blank dosage gives
        // just "Paracetamol".
        val what = if (dosage.isBlank()) name else "$name, $dosage"
        // Any language not recognised as Dutch gets English.
        return if (!HostLanguage.isDutch(lang)) {
            "This is about $what. Tell me, where are you getting stuck?"
        } else {
            "Het gaat om $what. Vertel eens, waar loopt het op vast?"
        }
    }

    /**
     * De eerstvolgende stap voor wat er mis is, in de huistaal
     * ([HostLanguage]) — concreet, kort, praatbaar.
     */
    fun guidance(
        obstacle: Obstacle,
        name: String,
        lang: String = HostLanguage.current,
    ): String = if (HostLanguage.isDutch(lang)) {
        // Exhaustive when without else: a new Obstacle value will not compile until text exists
        // for it here, in the English branch and in handoffSummary.
        when (obstacle) {
            Obstacle.NOT_FOUND -> "Kijk eens op de plek waar ze meestal staan — " +
                "vaak is dat de keuken, bij het aanrecht of in een keukenkastje, " +
                "of op het nachtkastje. Zie je ze daar staan?"
            Obstacle.WHICH_ONE -> "Het gaat om $name. Op het doosje staat " +
                "die naam voorop. Kom je er zo uit?"
            Obstacle.CANNOT_OPEN -> "Dat kan een lastig dopje zijn. Bij veel " +
                "potjes moet je het deksel eerst indrukken en dan pas draaien. " +
                "Lukt het zo?"
            Obstacle.FEELS_UNWELL -> "Dat vind ik vervelend om te horen. " +
                "Ga even zitten. Ik laat het weten aan iemand die bij je " +
                "kan komen kijken."
            Obstacle.ALREADY_TAKEN -> "Dan is het goed, dan hoef je niets " +
                "meer te doen. Ik zet het erbij."
            Obstacle.REFUSES -> "Dat mag je zelf beslissen. Ik geef het door, " +
                "zodat ze het weten."
            Obstacle.UNCLEAR -> "Ik snap even niet goed wat er misgaat. " +
                "Zeg het eens in je eigen woorden — lukt het niet om ze te " +
                "vinden, of om ze open te krijgen, of is er iets anders?"
        }
    } else {
        when (obstacle) {
            Obstacle.NOT_FOUND -> "Have a look at the place where they usually are. " +
                "Often that's the kitchen, by the counter or in a kitchen " +
                "cupboard, or on the bedside table. Do you see them there?"
            Obstacle.WHICH_ONE -> "This is about $name. That name is on the " +
                "front of the box. Can you work it out now?"
            Obstacle.CANNOT_OPEN -> "That can be a tricky cap. With many jars you " +
                "have to press the lid down first and then turn. Does that work?"
            Obstacle.FEELS_UNWELL -> "I'm sorry to hear that. Sit down for a moment. " +
                "I'm letting someone know who can come and check on you."
            Obstacle.ALREADY_TAKEN -> "Then it's fine, you don't need to do " +
                "anything more. I'll make a note of it."
            Obstacle.REFUSES -> "That's your decision. I'll pass it on, so they know."
            Obstacle.UNCLEAR -> "I'm not quite sure what's going wrong. " +
                "Tell me in your own words. Is it hard to find them, " +
                "or to get them open, or is it something else?"
        }
    }

    /**
     * Wanneer escaleren? Nooit bij "al ingenomen" of als het niet meer
     * vastzit ([stillStuck]); direct bij niet goed voelen of weigeren,
     * anders vanaf de tweede poging.
     */
    fun shouldEscalate(obstacle: Obstacle, attempts: Int, stillStuck: Boolean): Boolean {
        // ALREADY_TAKEN never escalates, and stillStuck false overrides even FEELS_UNWELL.
        if (obstacle == Obstacle.ALREADY_TAKEN) return false
        if (!stillStuck) return false
        if (obstacle == Obstacle.FEELS_UNWELL) return true
        if (obstacle == Obstacle.REFUSES) return true
        // attempts 1 gives false, 2 gives true; zero or negative never escalates.
        return attempts >= 2
    }

    /**
     * Kanaal-keuze: voelt zich niet goed → nood-kanaal,
     * alle andere escalaties → familie-hand-off. Bij niet-escaleren → NONE.
     */
    fun handoffChannel(obstacle: Obstacle, escalating: Boolean): Handoff = when {
        // Checked first, so FEELS_UNWELL without escalation still gives NONE.
        !escalating -> Handoff.NONE
        obstacle == Obstacle.FEELS_UNWELL -> Handoff.EMERGENCY
        else -> Handoff.FAMILY_NOTE
    }

    /**
     * Is het probleem opgelost? → null = onduidelijk.
     * Vulwoorden als "nou ja" en "tja" tellen niet mee; negatief gaat
     * vóór positief.
     */
    fun solved(said: String): Boolean? {
        // Fillers are swapped for a space before matching, otherwise "nou ja" would hit \bja\b in
        // POSITIVE and count as solved. "nou ja" alone becomes blank and yields null.
        val s = said.lowercase().trim().replace(FILLER, " ")
        if (s.isBlank()) return null
        return when {
            // Negative is checked first: "nee, nog steeds niet gelukt" also contains "gelukt", but
            // returns false.
            NEGATIVE.containsMatchIn(s) -> false
            POSITIVE.containsMatchIn(s) -> true
            else -> null
        }
    }

    /**
     * Zin voor de familie-hand-off, altijd in het Nederlands. Zonder
     * [hostName] wordt "De bewoner" gebruikt; [hostWords] worden, als ze
     * niet leeg zijn, letterlijk aangehaald.
     */
    fun handoffSummary(
        obstacle: Obstacle,
        hostName: String,
        medicationName: String,
        hostWords: String,
    ): String {
        val reason = when (obstacle) {
            Obstacle.NOT_FOUND -> "kan $medicationName niet vinden"
            Obstacle.WHICH_ONE -> "weet niet welk medicijn hij moet nemen ($medicationName)"
            Obstacle.CANNOT_OPEN -> "krijgt de verpakking van $medicationName niet open"
            Obstacle.FEELS_UNWELL -> "voelt zich niet goed bij het innemen van $medicationName"
            Obstacle.ALREADY_TAKEN -> "zegt $medicationName al ingenomen te hebben"
            Obstacle.REFUSES -> "wil $medicationName niet innemen"
            Obstacle.UNCLEAR -> "vraagt hulp bij $medicationName, de reden is niet duidelijk geworden"
        }
        // A whitespace-only name also falls back to "De bewoner".
        val who = hostName.ifBlank { "De bewoner" }
        // Trimmed first, so whitespace-only words add no quote.
        val quote = hostWords.trim()
        return if (quote.isBlank()) "$who $reason."
        else "$who $reason. Hij zei: \"$quote\""
    }

    /**
     * The trailing \b keeps "ziek" from matching "ziekenhuis" and "naar" from matching "naartoe".
     */
    private val UNWELL = Regex(
        "niet goed voel|voel me niet|misselijk|duizelig|beroerd|voel me naar\\b|ziek\\b|pijn|" +
            "don't feel well|do not feel well|feel sick|feel ill|nauseous|dizzy|unwell|in pain",
    )

    // Geen losse "op" in ALREADY — alleen "al op".
    private val ALREADY = Regex(
        "al (gehad|ingenomen|genomen|op)|heb ze al|die heb ik al|allang|" +
            "already (took|taken|had)|i('ve| have) taken (them|it)",
    )

    /**
     * Object word and space are optional, so both "wil niet" and "wil ze niet" match.
     */
    private val REFUSAL = Regex(
        "wil (ze|het|hem)? ?niet|geen zin|hoeft niet|laat maar|liever niet|" +
            "don't want to|do not want to|i won't|rather not|never mind",
    )

    // Verpakkingswoorden; een losse "niet" is niet genoeg, het moet samen
    // met een van deze woorden voorkomen.
    private val CANNEDLID =
        "potje|deksel|dop|strip|blister|verpakking|doordrukken"

    /**
     * Up to 20 characters may sit between verb and packaging word: "krijg het potje niet open"
     * matches "krijg" + " het " + "potje".
     */
    private val CANNOT_OPEN = Regex(
        "(niet|lukt niet|krijg).{0,20}($CANNEDLID)" +
            "|($CANNEDLID).{0,20}(niet|lukt)(?!\\s*(te )?vinden)" +
            "|can't (get|open).{0,20}(open|bottle|jar|pack|box)" +
            "|won't open|can't open|stuck lid",
    )

    /**
     * "welk\b" only matches the bare word; "welke" is its own alternative.
     */
    private val WHICH_ONE = Regex(
        "welke|welk\\b|wat voor|hoeveel moet|welke pil|welke moet|" +
            "which (one|pill|medicine)|how many (should|do)",
    )

    private val NOT_FOUND = Regex(
        "niet vinden|nergens|waar (liggen|is|zijn|staat)|kwijt|weg\\b|" +
            "weet niet waar|can't find|cannot find|can not find|nowhere|" +
            "where (are|is) (they|it|my)|lost (them|it)|don't know where",
    )

    // Vulwoorden — worden weggehaald voordat [solved] op ja/nee controleert.
    private val FILLER = Regex("\\b(nou|ach|och|tja|nouja)\\s*ja\\b|\\btja\\b")

    // Negatief vóór positief — "nee, nog steeds niet gelukt" is een nee.
    private val NEGATIVE = Regex(
        "\\bnee\\b|niet gelukt|lukt niet|nog (steeds )?niet|zie ze niet|niet gevonden|not found|n't found|" +
            "kan (het|ze) niet|geen|\\bno\\b|didn't work|doesn't work|" +
            "not yet|still (can't|cannot|not)|can't see them|can't|cannot",
    )

    /**
     * Only reached when NEGATIVE found nothing.
     */
    private val POSITIVE = Regex(
        "\\bja\\b|gelukt|gevonden|heb ze|hebbes|is goed|het is (nu )?goed|" +
            "klaar|\\byes\\b|\\byeah\\b|it worked|that worked|found (it|them)|" +
            "i have (it|them)|got (it|them)|it's fine|all good|all done",
    )

    /** Obstakels waarop in de loop opnieuw gevraagd wordt. */
    private val IN_LOOP =
        setOf(Obstacle.NOT_FOUND, Obstacle.WHICH_ONE, Obstacle.CANNOT_OPEN)
}
