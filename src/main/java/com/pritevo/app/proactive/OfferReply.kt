package com.pritevo.app.proactive

/** Het antwoord op een aanbod. */
enum class OfferReply {
    /**
     * NO_ANSWER is a third outcome, apart from an explicit decline.
     */
    ACCEPT,
    DECLINE,
    NO_ANSWER,
}
