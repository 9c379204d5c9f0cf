package com.pritevo.app.ui

/**
 * Decides whether a spoken transcript cancels an SOS, failing toward safety:
 *
 *  - **cancel phrase** ("per ongeluk", "stop", "geen alarm", …) → cancel.
 *  - **anything containing distress vocabulary** ("gevallen", "pijn",
 *    "help", …) is never a cancel, even when it also contains a cancel phrase.
 *  - Anything else, including an unclear transcript, is not a cancel.
 */
object SosCancel {
    /** Seconds in which a cancel phrase may still abort an SOS. */
    const val CANCEL_WINDOW_SECONDS = 7

    // \b = word boundary: distress root "val" must not match inside e.g. "vooral".
    private val DISTRESS = listOf(
        "gevallen", "val", "pijn", "help", "opstaan", "niet goed", "duizelig",
        "borst", "bloed", "benauwd", "adem", "ziek", "ambulance", "dokter", "brand", "inbreker",
    ).map { Regex("""\b${Regex.escape(it)}""") }

    // Only explicit cancel idioms; no bare yes/no.
    private val CANCEL = listOf(
        Regex("""\bstop\b"""), Regex("""\bgeen alarm"""), Regex("""\bannul"""), Regex("""\bfout"""),
        Regex("""\bper ongeluk"""), Regex("""\bvergissing"""), Regex("""\bniks aan de hand"""),
        Regex("""\bniets aan de hand"""), Regex("""\blaat maar"""), Regex("""\bverkeerde knop"""),
    )

    /** True when the transcript contains distress vocabulary. */
    fun soundsLikeDistress(transcript: String): Boolean {
        val t = normalise(transcript)
        // An empty or punctuation-only transcript normalises to empty and never counts as
        // distress.
        return t.isNotEmpty() && DISTRESS.any { it.containsMatchIn(t) }
    }

    /** Is this an explicit cancellation? False whenever distress vocabulary is present. */
    fun isCancel(transcript: String): Boolean {
        val t = normalise(transcript)
        // Distress is checked first, so "stop, ik ben gevallen" still matches "gevallen" and stays
        // an SOS rather than a cancel.
        if (t.isEmpty() || DISTRESS.any { it.containsMatchIn(t) }) return false
        return CANCEL.any { it.containsMatchIn(t) }
    }

    private fun normalise(transcript: String): String {
        // lowercase() is locale-independent, and punctuation becomes spaces, so "Stop!" normalises
        // to "stop" and \bstop\b still matches.
        val lowered = transcript.lowercase()
        // keep a-z, digits and accented latin letters; everything else becomes a space
        return lowered.replace(Regex("""[^a-z0-9à-ÿ]+"""), " ").trim()
    }
}
