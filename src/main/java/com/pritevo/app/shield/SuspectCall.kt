package com.pritevo.app.shield

/** Pure beslislogica voor verdachte oproepen, zonder Android-afhankelijkheden. */
object SuspectCall {
    /** Talk-tijd waarna de familie-alert uitgaat bij een opgenomen verdachte oproep. */
    const val FAMILY_AFTER_TALK_MS = 60_000L

    /** Dialer-packages waarvan we de oproepstatus lezen. */
    val DIALER_PACKAGES = setOf(
        "com.samsung.android.incallui",
        "com.samsung.android.dialer",
        "com.google.android.dialer",
        "com.android.dialer",
        "com.android.incallui",
    )

    // Spam-/oplichtings-labels zoals die in dialer-UI verschijnen ("Mogelijke scam", "Spam-beller", "Suspected scam", …).
    private val LABEL_PATTERNS: List<Regex> = listOf(
        // kwalificeerder + spam-woord ("mogelijke scam", "verdachte spam").
        Regex("""\b(mogelijke?|vermoedelijke?|verdachte?)\s+(scam|spam|fraude|oplichting|oplichter)\b""", RegexOption.IGNORE_CASE),
        // "<scam|spam>" + beller|oproep|call|risico|risk  (EN "Scam likely" / "spam risk" / "scam caller", NL "spam-beller")
        Regex("""\b(scam|spam)\s*(beller|oproep|call(er)?|likely|risk|risico)\b""", RegexOption.IGNORE_CASE),
        Regex("""\b(suspected|possible|likely|potential)\s+(scam|spam|fraud)\b""", RegexOption.IGNORE_CASE),
        Regex("""\b(spam|betrug|betrugsverdacht|scam)\s*(verdacht|anruf|risiko)?\b""", RegexOption.IGNORE_CASE),
        Regex("""\b(fraude|oplichting)\b""", RegexOption.IGNORE_CASE),
    )

    /** Geef het eerste spam-/oplichtings-label in een dialer-labelset terug, of null als geen. */
    fun labelIn(texts: List<String?>): String? {
        for (t in texts) {
            val s = t?.trim() ?: ""; if (s.isEmpty()) continue
            val hit = LABEL_PATTERNS.firstNotNullOfOrNull { it.find(s) }
            if (hit != null) return hit.value
        }
        return null
    }

    /**
     * Pure beslisfunctie voor de verdachte-oproep-flow.
     *  @param flagged    de dialer markeerde de oproep als spam/oplichting
     *  @param listed     het nummer stond op de eigen verdachte-lijst
     *  @param known      het nummer is bekend
     *  @param answered   de gebruiker nam op
     *  @param talkMs     opgebouwde talk-tijd in ms
     */
    fun decide(
        flagged: Boolean,
        listed: Boolean,
        known: Boolean,
        answered: Boolean,
        talkMs: Long,
    ): Action {
        // geen risicosignaal → niks doen
        if (!flagged && !listed) return Action.NONE
        // een bekend nummer stilt de waarschuwing, tenzij het op de verdachte-lijst staat
        if (known && !listed) return Action.NONE
        return if (answered && talkMs >= FAMILY_AFTER_TALK_MS) Action.WARN_AND_FAMILY else Action.WARN
    }

    /** Waarschuwingstekst na een verdachte oproep, opgenomen of niet. */
    fun warningLine(answered: Boolean): String =
        if (answered) {
            "Let op: het telefoontje van net was mogelijk oplichting. " +
                "Ga nergens op in zonder eerst met je familie te overleggen, en geef nooit codes, je pincode of geld. " +
                "Wat wilden ze van je?"
        } else {
            "Er belde net een nummer dat mogelijk oplichting is. " +
                "Bel niet terug zonder eerst met je familie te overleggen. Weet jij wie dat was?"
        }

    enum class Action { NONE, WARN, WARN_AND_FAMILY }
}
