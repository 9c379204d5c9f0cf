package com.pritevo.app.ui

/**
 * Stable, testable decisions behind the consent gate and the SOS button.
 * Kept free of `remember`/recomposition state.
 */
object ConsentGateSos {

    /** The SOS flow is only offered when a non-blank household id exists. */
    fun offersSos(householdId: String?): Boolean =
        !(householdId.isNullOrBlank())

    /**
     * The visibility gate for the consent screen. Once the user has postponed
     * the gate or requested SOS, the screen is not shown.
     */
    fun showsConsentScreen(
        showScreen: Boolean,
        postponed: Boolean,
        sosRequested: Boolean,
    ): Boolean = showScreen && !postponed && !sosRequested

    /**
     * Whether the app forces the user to Home: when something is pending, or
     * when consent was bypassed while the SOS flow is not idle.
     */
    fun forcesHome(
        pending: Boolean,
        bypassedConsent: Boolean,
        sosIdle: Boolean,
    ): Boolean = pending || bypassedConsent && !sosIdle

    /** Whether pending state is cleared before SOS: exactly when the mic is granted. */
    fun clearsPendingBeforeSos(hasMic: Boolean): Boolean =
        hasMic
}
