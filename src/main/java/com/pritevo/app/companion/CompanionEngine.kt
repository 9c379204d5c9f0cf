package com.pritevo.app.companion

/**
 * One leg of producing a Companion reply. [isStale] lets the engine bail once a
 * newer turn has superseded this one; it defaults to "never stale".
 *
 * [replyStreaming]'s default suits any engine with no partial output to stream:
 * fetch the full reply via [reply], then forward it in one piece through
 * [onReplyDelta] (when not blank) before returning.
 */
interface CompanionEngine {
    suspend fun reply(
        turn: CompanionTurn,
        isStale: () -> Boolean = { false },
    ): CompanionReply

    suspend fun replyStreaming(
        turn: CompanionTurn,
        onReplyDelta: (String) -> Unit,
        isStale: () -> Boolean = { false },
    ): CompanionReply {
        // isStale is passed through unchanged, so only reply decides when to bail.
        val reply = reply(turn, isStale)
        // A blank reply is not forwarded, so onReplyDelta may never be called.
        if (reply.text.isNotBlank()) onReplyDelta(reply.text)
        return reply
    }
}
