package com.pritevo.app.voice

import com.pritevo.app.proactive.SessionTurn

object ConversationVoiceGate {
    const val MAX_REJECTED_IN_A_ROW = 2

    /**
     * Confident foreign voice is dropped. Background speech is dropped only when the model
     * was actually consulted and said "not me" — a turn that nobody verified passes through.
     * Urgent speech is never dropped.
     */
    fun rejects(verified: Boolean?, score: Float?, text: String): Boolean {
        val urgent = SessionTurn.urgentSpeech(text)
        // A null verdict never triggers the background-speech drop; only an explicit false does.
        return !urgent && (ForeignVoice.isForeign(verified, score) ||
            (verified == false && SessionTurn.isBackgroundSpeech(text)))
    }

    /** Urgent speech the owner's voice has not confirmed — flag it. */
    fun unconfirmedUrgent(verified: Boolean?, text: String): Boolean =
        verified != true && SessionTurn.urgentSpeech(text)

    /**
     * With the limit of 2, this is true from the second rejection in a row onward.
     */
    fun closesAfter(rejectedInARow: Int): Boolean = rejectedInARow >= MAX_REJECTED_IN_A_ROW
}
