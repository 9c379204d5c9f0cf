package com.pritevo.app.proactive

/**
 * Scheidt een overlay-moment met alleen een bericht van een vraag: een moment is een
 * aankondiging als er volgens [ProactiveAnswerExpectation] geen antwoord verwacht wordt.
 */
object OverlayAnnouncement {
    /** Hoe lang een aankondigings-overlay zichtbaar blijft nadat de spraak klaar is. */
    const val DWELL_AFTER_SPEECH_MS = 20_000L

    /**
     * This is true exactly when no answer is expected, so it always follows
     * ProactiveAnswerExpectation.
     */
    fun isAnnouncement(sourceType: TriggerSourceType, hasOptions: Boolean, spokenMessage: String): Boolean =
        !ProactiveAnswerExpectation.expectsAnswer(sourceType, hasOptions, spokenMessage)
}
