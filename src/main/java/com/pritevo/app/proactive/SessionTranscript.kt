package com.pritevo.app.proactive

import com.pritevo.app.companion.CompanionMessage
import java.util.IdentityHashMap

/**
 * The session's own turn buffer: Narea's lines and the answers heard back during
 * one session.
 */
class SessionTranscript {

    private val messages = ArrayList<CompanionMessage>()
    // Identity-tracked so unconfirmed host lines can be left out of [answerLines].
    private val unconfirmed = IdentityHashMap<CompanionMessage, Unit>()

    /** What Narea asked/said this beat. */
    fun narea(text: String) {
        // Blank text is dropped, so an empty line adds no turn.
        val t = text.trim()
        if (t.isNotEmpty()) messages.add(CompanionMessage(fromUser = false, text = t))
    }

    /**
     * What was heard back. An [unconfirmed] line stays in [lines] but is excluded
     * from [answerLines].
     */
    fun host(text: String, unconfirmed: Boolean = false) {
        val t = text.trim()
        if (t.isNotEmpty()) {
            val m = CompanionMessage(fromUser = true, text = t)
            messages.add(m)
            // Keyed by this instance, so a later line with the same text stays in answerLines.
            if (unconfirmed) this.unconfirmed[m] = Unit
        }
    }

    /** The full exchange log, oldest first. */
    fun lines(): List<CompanionMessage> = messages.toList()

    /** The exchange log, oldest first, without unconfirmed host lines. */
    fun answerLines(): List<CompanionMessage> =
        messages.filterNot { unconfirmed.containsKey(it) }

    companion object {
        const val MAX_MESSAGES = 12

        /**
         * Everything up to and including the last user message, trimmed to the last
         * [MAX_MESSAGES]; empty when there is no user message.
         */
        fun morningCloseTurns(history: List<CompanionMessage>): List<CompanionMessage> {
            val lastDriver = history.indexOfLast { it.fromUser }
            return if (lastDriver < 0) {
                emptyList()
            } else {
                // Narea lines after the last user message are dropped. Example: 15 messages with
                // the last user message at index 13 keeps indices 2 to 13.
                history.take(lastDriver + 1).takeLast(MAX_MESSAGES)
            }
        }

        /**
         * The history plus the current user message, trimmed to the last
         * [MAX_MESSAGES]. With no history, a fresh dialogue starts from
         * [fallbackQuestion].
         */
        fun turnsFor(
            history: List<CompanionMessage>,
            userText: String,
            fallbackQuestion: String
        ): List<CompanionMessage> {
            val current = CompanionMessage(fromUser = true, text = userText)
            // The current message is always last. userText is not trimmed, unlike in host.
            return if (history.isEmpty()) {
                listOf(CompanionMessage(fromUser = false, text = fallbackQuestion), current)
            } else {
                (history + current).takeLast(MAX_MESSAGES)
            }
        }
    }
}
