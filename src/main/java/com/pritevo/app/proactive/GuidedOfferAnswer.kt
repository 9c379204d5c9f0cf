package com.pritevo.app.proactive

/**
 * Beslist wat een kort antwoord op een aanbod betekent: losse woorden in de
 * zin zoeken, niet de hele zin vergelijken. Staan er zowel weigerende als
 * instemmende woorden in, dan wint weigeren.
 */
object GuidedOfferAnswer {

    fun classify(said: String?): OfferReply {
        // Punctuation becomes a space and runs of whitespace collapse to one, so "nu, niet!" still
        // matches the cue "nu niet".
        val s = (said ?: "").lowercase().replace(Regex("[.,!?;:…\"¿¡]"), " ").replace(Regex("\\s+"), " ").trim()
        // Null, empty or punctuation-only input is no answer, never a decline.
        if (s.isBlank()) return OfferReply.NO_ANSWER
        // Weigeren wint van instemmen.
        if (NEGATIVE.containsMatchIn(s) || ConversationClosers.isStop(s)) return OfferReply.DECLINE
        if (POSITIVE.containsMatchIn(s)) return OfferReply.ACCEPT
        return OfferReply.NO_ANSWER
    }

    /** Weigeren: zelfstandigheid ("red me wel"), rust ("nu niet") en uitstel ("later"). */
    private val NEGATIVE = words(
        "nee", "neen", "niet nodig", "hoeft niet", "laat maar", "laat het maar", "liever niet", "nu niet",
        "nu even niet", "geen zin", "geen behoefte", "nog niet", "straks", "later", "niet doen", "dat hoeft",
        "zelf wel", "red me wel", "gaat wel", "nein", "nicht", "no", "not now", "ahora no"
    )

    /** Instemmen: expliciet ja, maar ook een gewone "dat mag" / "graag" / "doe maar". */
    private val POSITIVE = words(
        "ja", "jawel", "jazeker", "graag", "oké", "oke", "okee", "okay", "ok", "is goed", "prima", "doe maar",
        "dat mag", "goed", "help", "helpen", "alsjeblieft", "gezellig", "leuk", "gerne", "bitte", "yes", "yeah",
        "sure", "please", "sí", "si", "vale", "claro", "por favor"
    )

    /**
     * Losse woorden in een zin, niet de hele zin: een cue telt alleen als er
     * geen letter direct voor of na staat.
     */
    private fun words(vararg cues: String): Regex =
        Regex("(?<!\\p{L})(" + cues.joinToString("|") { Regex.escape(it) } + ")(?!\\p{L})")
}
