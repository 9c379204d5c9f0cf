package com.pritevo.app.voice

import com.pritevo.app.locale.HostLanguage

/**
 * De gespreksvragen van het leer-je-stem-gesprek — brede, open vragen die de bewoner
 * graag beantwoordt, in een mengeling van nabije en verre stem.
 */
object EnrollmentQuestions {

    /** Welkomst + uitleg. */
    const val INTRO = "Ik wil je stem graag goed leren kennen, zodat ik je altijd versta. " +
        "Dat doen we met een kort gesprekje van een paar minuten. " +
        "Zoek als het kan een rustig plekje, en zet de tv of radio even uit. " +
        "Houd de telefoon gewoon vast zoals altijd. " +
        "Wat je me vertelt, onthoud ik, zodat ik je beter leer kennen."

    /** De telefoon neerleggen voor de ronde op afstand. */
    const val PUT_PHONE_DOWN = "Leg de telefoon nu eens op tafel, een stukje bij je vandaan, " +
        "zoals hij er meestal ligt. Dan leer ik je ook op afstand verstaan."

    /** De telefoon weer pakken voor de laatste vragen. */
    const val PICK_PHONE_UP = "Pak de telefoon maar weer op. Nog een paar korte vragen."

    /** Afsluiting als het gelukt is. */
    const val DONE = "Dank je wel. Nu ken ik je stem. De komende week luister ik extra goed, " +
        "zodat ik je steeds beter leer verstaan."

    /** Luister-check: de mic opent, de bewoner blijft even stil. */
    const val ROOM_LISTEN = "Ik luister eerst even hoe stil het is. Zeg maar even niets."

    /** De kamer is nog te rumoerig. */
    const val ROOM_NOISY = "Ik hoor nog wat geluid op de achtergrond. Kun je de tv of radio " +
        "even zachter zetten? Dan luister ik nog een keer."

    /** Stil genoeg om te beginnen. */
    const val ROOM_OK = "Mooi stil. Dan beginnen we."

    /** Toch doorgaan, ook al is het niet helemaal stil. */
    const val ROOM_GO_ANYWAY = "Het is nog niet helemaal stil, maar we proberen het gewoon."

    /** Korte wachtzin. */
    const val MOMENT = "Een moment..."

    /** Doorgaan naar de volgende vraag zonder foutmelding. */
    const val MOVE_ON = "Geeft niks, dan gaan we verder."

    /** Nog niets gehoord. */
    const val NOTHING_HEARD = "Ik hoorde je nog niet. Vertel maar, ik luister."

    /** Te weinig bruikbaar gepraat om de stem te leren kennen. */
    const val NOT_ENOUGH = "Dank je wel. Het is nog niet helemaal gelukt om je stem goed " +
        "te leren kennen. We proberen het later nog een keer."

    /** Vragen voor de nabije stem (telefoon in de hand). */
    val NEAR = listOf(
        "Vertel eens, hoe ziet een gewone ochtend er bij jou uit?",
        "Wat eet je het allerliefst? En wie kookt dat meestal?",
        "Waar ben je opgegroeid, en hoe was het daar?",
        "Wat doe je graag op een mooie dag?",
    )

    /** Vragen op afstand (telefoon op tafel). */
    val FAR = listOf(
        "Vertel me eens over iemand die belangrijk voor je is.",
        "Wat heb je gisteren allemaal gedaan?",
    )

    /** Reserve-vragen. */
    val EXTRA = listOf(
        "Welke muziek vind je mooi?",
        "Wat voor werk heb je vroeger gedaan?",
        "Waar ben je het liefst op vakantie geweest?",
    )

    /** Korte, warme tussenzinnen. */
    val ACKS = listOf("Dank je.", "Wat leuk.", "Mooi.", "Dank je wel.", "Wat fijn om te horen.")

    /**
     * Engelse tegenhangers van de Nederlandse enrollment-lijnen. Sleutel = de Nederlandse
     * zin; waarde = de Engelse vertaling. Wordt opgezocht via [inHostLanguage]. De
     * retry-lijnen komen mee via [ClipQuality].
     */
    private val ENGLISH: Map<String, String> by lazy {
        // The map is only built on the first non-Dutch lookup. Each key must match the Dutch line
        // character for character, because inHostLanguage looks up the exact string and falls back
        // to Dutch on a miss. A later put overwrites an earlier one with the same key, so the
        // ClipQuality retry lines, added last, win any clash. For every ClipVerdict that has a
        // Dutch retry line, an English one must exist too, or the !! throws while the map is
        // built.
        buildMap {
            // Pairs by index. The en list must have at least as many entries as nl, or building
            // the map throws IndexOutOfBoundsException. Extra English entries are ignored, and
            // reordering one list without the other swaps translations.
            fun addPairs(nl: List<String>, en: List<String>) =
                nl.forEachIndexed { i, q -> put(q, en[i]) }

            addPairs(
                NEAR,
                listOf(
                    "Tell me, what does an ordinary morning look like for you?",
                    "What's your favourite food? And who usually cooks it?",
                    "Where did you grow up, and what was it like there?",
                    "What do you like to do on a nice day?",
                ),
            )
            addPairs(
                FAR,
                listOf(
                    "Tell me about someone who is important to you.",
                    "What did you do yesterday?",
                ),
            )
            addPairs(
                EXTRA,
                listOf(
                    "What music do you like?",
                    "What kind of work did you do in the past?",
                    "Where did you most like to go on holiday?",
                ),
            )
            // ACKS has five lines, so this list needs five too, in the same order.
            addPairs(
                ACKS,
                listOf("Thank you.", "How nice.", "Lovely.", "Thank you very much.", "So good to hear."),
            )

            // PUT_PHONE_DOWN and INTRO use the constants as keys, so edits to their Dutch text
            // keep matching.
            put(
                PUT_PHONE_DOWN,
                "Now put the phone down on the table, a little way from you, the way it " +
                    "usually lies. Then I'll learn to understand you from a distance too.",
            )
            put(
                INTRO,
                "I'd like to get to know your voice well, so I can always understand you. " +
                    "We'll do that with a short chat of a few minutes. If you can, find a " +
                    "quiet spot and turn off the TV or radio. Just hold the phone as you " +
                    "always do. What you tell me, I'll remember, so I get to know you better.",
            )
            // These keys repeat the text of ROOM_LISTEN, ROOM_NOISY, ROOM_GO_ANYWAY, ROOM_OK,
            // PICK_PHONE_UP, NOTHING_HEARD, MOVE_ON, DONE, NOT_ENOUGH and MOMENT as literals. A
            // change to any of those constants must be copied here, or its English line is no
            // longer found.
            put("Ik luister eerst even hoe stil het is. Zeg maar even niets.", "First I'll listen to how quiet it is. Please say nothing for a moment.")
            put("Ik hoor nog wat geluid op de achtergrond. Kun je de tv of radio even zachter zetten? Dan luister ik nog een keer.", "I still hear some noise in the background. Could you turn the TV or radio down? Then I'll listen once more.")
            put("Het is nog niet helemaal stil, maar we proberen het gewoon.", "It's not completely quiet yet, but let's just try.")
            put("Mooi stil. Dan beginnen we.", "Nice and quiet. Let's begin.")
            put("Pak de telefoon maar weer op. Nog een paar korte vragen.", "Pick the phone up again. A few more short questions.")
            put("Ik hoorde je nog niet. Vertel maar, ik luister.", "I didn't hear you yet. Go ahead and tell me, I'm listening.")
            put("Geeft niks, dan gaan we verder.", "That's okay, let's move on.")
            put("Dank je wel. Nu ken ik je stem. De komende week luister ik extra goed, zodat ik je steeds beter leer verstaan.", "Thank you. Now I know your voice. Over the coming week I'll listen extra carefully, so I understand you better and better.")
            put("Dank je wel. Het is nog niet helemaal gelukt om je stem goed te leren kennen. We proberen het later nog een keer.", "Thank you. It didn't quite work out to learn your voice well. We'll try again later.")
            put("Een moment...", "One moment...")

            // Retry-lijnen uit ClipQuality.
            ClipVerdict.values().forEach { v ->
                ClipQuality.retryLine(v, "nl")?.let { nl -> put(nl, ClipQuality.retryLine(v, "en")!!) }
            }
        }
    }

    /**
     * Geef de enrollment-lijn in de gehoste taal. Voor niet-Nederlands wordt de
     * Nederlandse zin opgezocht; een ontbrekende vertaling valt terug op Nederlands.
     * Bij Nederlands: de tekst zelf.
     */
    fun inHostLanguage(text: String, lang: String = HostLanguage.current): String =
        if (HostLanguage.isDutch(lang)) text else ENGLISH[text] ?: text
}
