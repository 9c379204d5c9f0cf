package com.pritevo.app.ui

/** Default emergency message (Dutch). */
private const val DEFAULT_SOS =
    "Noodoproep. Bel mij alstublieft, ik heb hulp nodig."

/** Default emergency message (English). */
private const val DEFAULT_SOS_EN =
    "Emergency call. Please call me, I need help."

// Near-certain stop utterances. Matched only as the whole normalized utterance.
private val AMBIGUOUS_STOP_WORDS = setOf(
    "stop", "klaar", "genoeg", "", "", "terug", "", "",
    "laat maar", "genoeg zo", "is goed zo", "", "", "",
    "ik stop", "einde", "klaar zo", "klaar mee", "", "",
    "stop maar", "",
    "that's enough", "that’s enough", "thats enough", "that is enough",
    "leave it", "never mind", "nevermind", "goodbye", "", "", "",
    "i'm done", "i’m done", "that's all", "that’s all",
)

// Explicit exit phrases. They match as the whole utterance or at its start or end.
private val EXPLICIT_STOP_PHRASES = setOf(
    "tot later", "tot ziens", "ga maar", "dat is genoeg",
    "sluit af", "sluit het", "ga terug", "ga naar terug",
    "stop het gesprek", "stop gesprek", "verlaat gesprek", "einde gesprek",
    "stop the conversation", "end the conversation",
    "see you later", "talk to you later",
)

// Stop intent inside a longer sentence, e.g. "ik wil het gesprek stoppen",
// "hou op", "bedankt voor het gesprek".
private val STOP_INTENT_PATTERN = Regex(
    // "ik wil / kunnen we / laten we / we kunnen … stoppen/ophouden/eindigen/afsluiten",
    // with optional modifiers such as "het gesprek", "nu" or "even" in between.
    "\\b(ik\\s+wil|kunnen\\s+we|laten\\s+we|we\\s+kunnen)" +
        "\\s+((het\\s+gesprek|nu|even|graag|maar|nou|toch)\\s+)*" +
        "(stoppen|ophouden|eindigen|afsluiten)\\b" +
        // Imperative "hou op" / "houd op"
        "|\\bhou(d)?\\s+op\\b" +
        // Strong closer
        "|\\bwe\\s+zijn\\s+klaar\\b" +
        // Verb first: "stop met het gesprek", "afsluiten van het praten".
        "|\\b(stop|stoppen|ophouden|afsluiten|eindigen)\\b[\\w\\s]{0,20}?\\b(gesprek|praten|babbelen|kletsen)\\b" +
        // Noun first: "gesprek stoppen" / "praten stoppen"
        "|\\b(gesprek|praten|babbelen|kletsen)\\b[\\w\\s]{0,20}?\\b(stoppen|ophouden|afsluiten|eindigen)\\b" +
        // Gratitude followed by a conversation noun: "bedankt voor het gesprek",
        // "dank je wel voor het babbelen". Gratitude alone does not match.
        "|\\b(bedankt|dankjewel|dank\\s+je(\\s+wel)?|dank\\s+u(\\s+wel)?)\\b[\\w\\s]{0,20}?\\b(gesprek|praten|babbelen|kletsen)\\b",
)

// Negation before a stop verb ("ik wil niet stoppen") overrides — fail-safe to continue.
private val STOP_NEGATION = Regex(
    "\\b(niet|geen|liever\\s+niet)\\s+(\\w+\\s+){0,2}?(stop\\w*|ophouden|afsluiten|eindigen)\\b",
)

// Closing stop phrases. They count as stop intent as the full utterance
// or at its end.
private val CLOSING_STOP_PHRASES = setOf(
    "stop maar", "", "houd maar op",
)

// Normalizes the casing of the assistant's name in transcriptions.
private val NAREA_SPELLING = Regex("\\bnarea\\b", RegexOption.IGNORE_CASE)

// "Let's chat" intent — detected locally, like the stop intent, so a request
// to talk is recognized without a round-trip.
val CONVERSATION_INTENT = Regex(
    listOf(
        "(zullen|laten|kunnen|gaan|willen|mogen)\\s+we\\s+((even|samen|nog|weer|straks|eens)\\s+)*((praten|babbelen|kletsen|bijpraten|spreken)|een\\s+gesprek)",
        "(ik\\s+)?wil\\s+((met\\s+je|even|graag|nog|weer|eens)\\s+)*((praten|babbelen|kletsen|bijpraten|spreken)|een\\s+gesprek)",
        "wil\\s+je\\s+((even|samen|eens)\\s+)*(praten|babbelen|kletsen|bijpraten|spreken)",
        "(even|zin\\s+om\\s+te)\\s+((praten|babbelen|kletsen|bijpraten)|een\\s+gesprek)",
        "gespreks?scherm",
        "^(start|begin|open)\\s+(een\\s+)?(chat|gesprek)$",
        "(chat|gesprek|praten)\\s+(met|naar)\\s+(narea|rea|naria|nerea)\\b",
    ).joinToString("|"),
    RegexOption.IGNORE_CASE,
)

// Day-overview intent: "wat staat er op mijn agenda", "dagoverzicht",
// "agenda van morgen".
val DAY_OVERVIEW_INTENT = Regex(
    listOf(
        "dagoverzicht",
        "wat\\s+(staat|is)\\s+er\\s+.{0,20}?\\b(agenda|dagoverzicht)\\b",
        "wat\\s+(heb|had)\\s+ik\\s+(vandaag|morgen|straks|deze\\s+week)",
        "\\b(agenda)\\s+van\\s+(vandaag|morgen)",
        "",
        // "welke afspraken heb ik vandaag" / "wat voor afspraken staan er"
        // — same intent family as "wat staat er op mijn agenda".
        "welke\\s+afspra",
        "wat\\s+voor\\s+afspra",
        // "staat er … in de agenda" / "in mijn agenda" — the subject sits
        // between "staat er" and "in de agenda".
        "staat\\s+er\\s+.{0,20}?\\bin\\s+(de|mijn)\\s+agenda",
    ).joinToString("|"),
    RegexOption.IGNORE_CASE,
)

// Verbs that mark a request to add something to the agenda.
private val AGENDA_ADD_VERBS = Regex(
    "\\b(zet|voeg|plan|maak|noteer|boek|schrijf)\\b",
    RegexOption.IGNORE_CASE,
)

private const val MEMORY_BLOCK_SAFETY_CAP_CHARS = 6000

private const val SOS_CANCEL_SECONDS = 7

internal val SOS_IN_PROGRESS = setOf(
    SosState.Listening, SosState.Confirming, SosState.Sending, SosState.Sent
)

// ── Pure helpers ─────────────────────────────────────────────────

/**
 * Whether input goes to guided help: only with an active session, and
 * not for an SOS phrase or while an inactivity check is running.
 */
fun routesToGuidedHelp(
    hasActiveSession: Boolean,
    isSosPhrase: Boolean,
    inactivityCheckActive: Boolean,
): Boolean = hasActiveSession && !isSosPhrase && !inactivityCheckActive

/**
 * Whether opening the conversation screen may show a greeting: not while
 * guided help is active and not when the chat was handed off.
 */
fun mayGreetOnOpen(guidedHelpActive: Boolean, chatHandedOff: Boolean = false): Boolean =
    !guidedHelpActive && !chatHandedOff

private fun stripTrailingPunctuation(text: String): String = text.trimEnd(*charArrayOf())

/**
 * Whether the mic hands control back to the host: only when no reply is
 * in flight and auto-listen is not suppressed.
 */
fun micReturnsToHost(replyInFlight: Boolean, suppressAutoListen: Boolean): Boolean =
    !replyInFlight && !suppressAutoListen

/**
 * Whether the utterance expresses the wish to stop the conversation.
 */
fun detectsStopIntent(text: String): Boolean {
    val t = stripTrailingPunctuation(text.lowercase().trim())
    // Negation before stop-verb → false (honour "ik wil niet stoppen").
    if (STOP_NEGATION.containsMatchIn(t)) return false
    // Exact match on near-certain stop words.
    if (t in AMBIGUOUS_STOP_WORDS) return true
    // Utterances that are, start with or end with an explicit stop phrase.
    if (EXPLICIT_STOP_PHRASES.any { t == it || t.startsWith("$it ") || t.endsWith(" $it") }) return true
    // Closing phrases as the full utterance or at its end — "stop maar", "houd maar op".
    if (CLOSING_STOP_PHRASES.any { t == it || t.endsWith(" $it") }) return true
    // Full sentences with stop intent (see STOP_INTENT_PATTERN).
    return STOP_INTENT_PATTERN.containsMatchIn(t)
}

/**
 * Normalise the casing of the assistant's name to the canonical "Narea".
 * Keeps the rest of the message intact (only exact word-boundary matches).
 */
fun normalizeNareaSpelling(text: String): String =
    NAREA_SPELLING.replace(text, "Narea")

fun detectsConversationIntent(text: String): Boolean =
    CONVERSATION_INTENT.containsMatchIn(text.lowercase().trim(*charArrayOf()))

fun detectsDayOverviewIntent(text: String): Boolean {
    val low = text.lowercase().trim(*charArrayOf())
    // A request to add something to the agenda is not an overview request:
    // its opening verb wins.
    if (AGENDA_ADD_VERBS.containsMatchIn(low)) return false
    return DAY_OVERVIEW_INTENT.containsMatchIn(low)
}

internal fun parseDutchAge(text: String): Int? {
    val low = text.lowercase().trim().replace("-", "").replace(" ", "")
    // Direct digits first (the most reliable)
    low.toIntOrNull()?.let { if (it in 1..120) return it }

    val units = mapOf(
        "" to 1, "twee" to 2, "drie" to 3, "vier" to 4, "" to 5,
        "" to 6, "zeven" to 7, "acht" to 8, "negen" to 9,
    )
    val tens = mapOf(
        "vijftig" to 50, "zestig" to 60, "zeventig" to 70, "tachtig" to 80, "negentig" to 90,
    )

    // Pure tens ("zeventig" → 70)
    tens[low]?.let { return it }

    // Compound of a unit word and a tens word.
    for ((tWord, tVal) in tens) for ((uWord, uVal) in units) {
        if (low == uWord + "" + tWord) return tVal + uVal
    }

    // Two digits followed by "jaar", e.g. "65 jaar", searched in the original text.
    val digits = Regex("(\\d{2})\\s*jaar").find(text.lowercase())
    return digits?.groupValues?.get(1)?.toIntOrNull()
}

/**
 * Whether the memory block may be flushed on pause: only when the
 * conversation screen is not showing and the block has text.
 */
fun shouldFlushMemoryOnPause(conversationScreenShowing: Boolean, blockHasText: Boolean): Boolean =
    !conversationScreenShowing && blockHasText
