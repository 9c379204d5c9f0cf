package com.pritevo.app.shield.trustedcontact

/**
 * No value here confirms identity; a registry match yields at most KNOWN_ORG_UNVERIFIED.
 */
enum class TrustedContactDecision {
    /** Een verzoek dat geld/code/toegang vraagt overstijgt
     * ALTIJD een nummer-/afzendermatch. */
    CRITICAL_SCAM_RISK,

    /** Geen match in de registry — geen claim over wie de beller is. */
    NO_MATCH,

    /** Bekend organisatienummer/-domein, maar nooit alleen genoeg — blijft
     * onbevestigd. */
    KNOWN_ORG_UNVERIFIED
}
