package com.pritevo.app.ui

// Stop-intent detection, moved out of CompanionViewModel.kt: the chat and the proactive
// conversations (ConversationClosers, CrisisMode) read it.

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

private fun stripTrailingPunctuation(text: String): String = text.trimEnd(*charArrayOf())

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
