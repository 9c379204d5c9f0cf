package com.pritevo.app.proactive

enum class HostTurnKind {
    /** Gewone antwoordbeurt. */
    ANSWER,
    /** Antwoord met een vervolgvraag erin. */
    ANSWER_WITH_QUESTION,
    /** Elke zin van de beurt is een vraag. */
    QUESTION_ONLY,
    /** Verzoek om de vorige zin te herhalen. */
    REPEAT_REQUEST,
}
