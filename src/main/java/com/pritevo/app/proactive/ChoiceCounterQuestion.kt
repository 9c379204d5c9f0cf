package com.pritevo.app.proactive

import com.pritevo.app.locale.HostLanguage

/**
 * Beslist wat er moet gebeuren als het wederwoord op een voorstel zelf een
 * vraag is.
 */
object ChoiceCounterQuestion {

    /**
     * Wat er op een vraag-wederwoord gebeurt.
     */
    sealed interface Reply {

        /** Antwoord op de vraag met [text]. */
        data class Fixed(val text: String) : Reply

        /** Stuur de vraag door naar de partner. */
        data object AskCompanion : Reply

        /** Het wederwoord is geen vraag. */
        data object NotAQuestion : Reply
    }

    /** Antwoord als er geen uitleg bij het voorstel bekend is. */
    const val FALLBACK_WHY = "Het is maar een voorstel, je hoeft niets."
    /**
     * This is the English counterpart of FALLBACK_WHY, chosen by HostLanguage.pick.
     */
    const val FALLBACK_WHY_EN = "It's only a suggestion, you don't have to do anything."

    fun decide(kind: HostTurnKind, trigger: TriggerCandidate, lang: String = HostLanguage.current): Reply =
        when {
            // Every other kind is NotAQuestion, whatever the trigger is. The source type is only
            // looked at for the two question kinds.
            kind != HostTurnKind.QUESTION_ONLY && kind != HostTurnKind.ANSWER_WITH_QUESTION -> Reply.NotAQuestion

            // Bij een advies is de uitleg van het advies het antwoord; zonder
            // uitleg volgt de vaste fallback.
            trigger.sourceType == TriggerSourceType.ADVICE ->
                Reply.Fixed(AdviceTriggerSource.whyOf(trigger) ?: fallbackWhy(lang))

            else -> Reply.AskCompanion
        }

    /**
     * The transcript is classified first, so the same rules apply as in decide.
     */
    fun decideFor(transcript: String, trigger: TriggerCandidate, lang: String = HostLanguage.current): Reply =
        decide(HostTurn.classify(transcript), trigger, lang)

    fun fallbackWhy(lang: String = HostLanguage.current): String =
        HostLanguage.pick(FALLBACK_WHY, FALLBACK_WHY_EN, lang)
}
