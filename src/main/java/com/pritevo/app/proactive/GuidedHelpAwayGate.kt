package com.pritevo.app.proactive

/**
 * Decides whether Guided Help must be skipped for a source: true when the
 * away-from-home suppression applies or when the source is held because the
 * host is away / off the home network.
 */
internal object GuidedHelpAwayGate {
    /**
     * Either check alone is enough to skip. Callers that omit offHomeNetwork are treated as on the
     * home network.
     */
    fun shouldSkip(
        sourceType: TriggerSourceType,
        awayFromHome: Boolean,
        offHomeNetwork: Boolean = false
    ): Boolean = AwaySuppression.shouldSuppress(sourceType, awayFromHome) ||
        AwaySuppression.shouldHold(sourceType, awayFromHome, offHomeNetwork)
}
