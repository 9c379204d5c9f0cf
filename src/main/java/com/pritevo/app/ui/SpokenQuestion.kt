package com.pritevo.app.ui

/**
 * Whether what Narea said leaves the host a question to answer.
 */
object SpokenQuestion {
    /** True when [text] holds a question mark. */
    fun containsQuestion(text: String?): Boolean = text?.contains('?') == true

    /** A question, or an open rest proposal, waits for the host's answer. */
    fun expectsAnswer(text: String?, restProposalOpen: Boolean): Boolean =
        restProposalOpen || containsQuestion(text)
}
