/*
 * Expects a reply if options exist, the trigger type allows free text, or the text holds a
 * question.
 */
package com.pritevo.app.proactive

import com.pritevo.app.ui.SpokenQuestion

object ProactiveAnswerExpectation {
    fun expectsAnswer(
        sourceType: TriggerSourceType,
        hasOptions: Boolean,
        spokenMessage: String
    ): Boolean = hasOptions || sourceType in FREE_TEXT_TRIGGER_TYPES || SpokenQuestion.containsQuestion(spokenMessage)
}
