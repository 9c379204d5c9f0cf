package com.pritevo.app.proactive

/**
 * Wat er bij het luisteren naar een antwoord gehoord is.
 */
sealed interface HeardResult {

    /** Een gehoord antwoord. */
    data class Answer(
        val text: String,
        /** `null` = spreker niet vastgesteld. */
        val speakerVerified: Boolean? = null,
        val speechEvidence: Boolean = false
    ) : HeardResult

    /** Gehoorde tekst die niet als antwoord is bevestigd, eventueel dringend. */
    data class Unverified(
        val text: String,
        val urgent: Boolean = false
    ) : HeardResult

    /** Wel iets gehoord, maar niet verstaan. */
    data object HeardNotUnderstood : HeardResult

    /** Er kwam niets binnen. */
    data object Silence : HeardResult

    companion object {
        fun urgentUnconfirmed(text: String): HeardResult = Unverified(text, urgent = true)
    }

    /**
     * Answer and Unverified both carry text; only Silence and HeardNotUnderstood give null.
     */
    fun transcriptOrNull(): String? = when (this) {
        is Answer -> text
        is Unverified -> text
        Silence, HeardNotUnderstood -> null
    }

    /**
     * Non-null only for an Unverified marked urgent; an Answer never counts as urgent.
     */
    fun urgentTextOrNull(): String? =
        if (this is Unverified && urgent) text else null
}
