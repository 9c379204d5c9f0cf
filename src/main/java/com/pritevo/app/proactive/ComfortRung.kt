package com.pritevo.app.proactive

/**
 * Treden van de troost-ladder.
 */
enum class ComfortRung {
    /** Het aanbod nog eens noemen. */
    OFFER_AGAIN,

    /** Een familielid klaarzetten om te bellen. */
    OFFER_CALL,

    /** De familie melden dat het niet goed gaat. */
    ALERT_FAMILY,
}
