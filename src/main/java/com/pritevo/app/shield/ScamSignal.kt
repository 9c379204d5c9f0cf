package com.pritevo.app.shield

/**
 * Signalen in een bericht die op oplichting wijzen.
 */
enum class ScamSignal {
    // Identiteit van de afzender niet geverifieerd
    UNVERIFIED_IDENTITY,
    // Kunstmatige tijdsdruk
    ARTIFICIAL_URGENCY,
    // Omleiding van geld
    FINANCIAL_REDIRECTION,
    // Isolatie van de ontvanger
    ISOLATION_TACTIC,
}
