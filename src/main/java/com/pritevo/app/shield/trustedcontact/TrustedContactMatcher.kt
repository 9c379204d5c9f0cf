/*
 * Classifies an incoming caller number or an email sender against a registry passed in on each
 * call, with no state kept between calls. Both methods look up the organization first, then return
 * CRITICAL_SCAM_RISK whenever the request is dangerous, whether or not anything matched. Otherwise
 * a missing organization gives NO_MATCH and a found one gives KNOWN_ORG_UNVERIFIED. Neither method
 * ever returns a verified decision.
 */
package com.pritevo.app.shield.trustedcontact

/**
 * Pure-Kotlin context-modus logica (geen Android-API nodig → direct unit-testbaar
 * zonder androidTest). Drukt voorzichtige bewoordingen uit:
 * "dit nummer staat bij deze organisatie" i.p.v. "dit is officieel".
 */
object TrustedContactMatcher {

    /** Modus 1: binnenkomende beller-ID. */
    fun checkIncomingPhone(
        registry: TrustedContactRegistry,
        number: String,
        dangerousRequest: Boolean
    ): TrustedContactCheckResult {
        // The number goes through normalizePhone before lookup, so the registry is never queried
        // with the raw string.
        val org = registry.findByPhone(normalizePhone(number))
        // The lookup runs before this check so the critical result still carries the matched
        // organization, which may be null.
        if (dangerousRequest) {
            return TrustedContactCheckResult(
                decision = TrustedContactDecision.CRITICAL_SCAM_RISK,
                organization = org,
                reason = "Gevaarlijk verzoek (code, betaling, toegang) overstijgt elke nummer-match."
            )
        }
        // A failed lookup sets organization to null, so callers must not expect one with NO_MATCH.
        return if (org == null) {
            TrustedContactCheckResult(
                decision = TrustedContactDecision.NO_MATCH,
                organization = null,
                reason = "Nummer niet bekend in de registry."
            )
        } else {
            // Even a match stays unverified, and the reason tells the user to call the
            // organization back themselves.
            TrustedContactCheckResult(
                decision = TrustedContactDecision.KNOWN_ORG_UNVERIFIED,
                organization = org,
                reason = "Binnenkomende beller-ID kan vervalst zijn — hang op en bel zelf ${org.name} terug op het bekende nummer."
            )
        }
    }

    /** Modus 2: organisatie-identificatie van een e-mail (bewezen herkomst vereist
     * SPF/DKIM/DMARC-controle — nooit alleen op basis van een notificatie). */
    fun identifyEmailOrganization(
        registry: TrustedContactRegistry,
        fromAddress: String,
        dangerousRequest: Boolean
    ): TrustedContactCheckResult {
        // The address is passed to findByEmail as given, with no normalization step as on the
        // phone path.
        val org = registry.findByEmail(fromAddress)
        // The same precedence as the phone path: a dangerous request outranks any sender match.
        if (dangerousRequest) {
            return TrustedContactCheckResult(
                decision = TrustedContactDecision.CRITICAL_SCAM_RISK,
                organization = org,
                reason = "Gevaarlijk verzoek overstijgt elke afzender-match."
            )
        }
        return if (org == null) {
            TrustedContactCheckResult(
                decision = TrustedContactDecision.NO_MATCH,
                organization = null,
                reason = "Afzender niet bekend in de registry."
            )
        } else {
            // A matching sender or domain alone is not treated as proof of origin.
            TrustedContactCheckResult(
                decision = TrustedContactDecision.KNOWN_ORG_UNVERIFIED,
                organization = org,
                reason = "Afzender/domein komt overeen met ${org.name}, maar dit is GEEN bewijs van echtheid zonder SPF/DKIM/DMARC-controle (niet beschikbaar via meldingen alleen) — behandel als onbevestigd."
            )
        }
    }
}
