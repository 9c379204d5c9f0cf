package com.pritevo.app.ui

import com.pritevo.app.companion.CompanionMessage
import com.pritevo.app.memory.ConversationHistoryRetriever
import com.pritevo.app.memory.HistoryTurn

/**
 * The turn history for this turn: non-`displayOnly` messages since the last
 * conversation break, filtered by [ConversationHistoryRetriever] against the
 * current turn's text and [currentTurnEmbedding].
 */
internal suspend fun historyTurns(
    model: CompanionViewModel,
    trimmed: String,
    currentTurnEmbedding: FloatArray?
): List<CompanionMessage> {
    // displayOnly messages are removed before the break cut, so they are never candidates.
    val candidates = sinceLastConversationBreak(model.messages.filter { !it.displayOnly })
        .map { HistoryTurn(it.fromUser, it.text) }
    // Candidates are embedded lazily through embeddingOfTurnText; 24 and 12 are passed to select
    // as given.
    return ConversationHistoryRetriever
        .select(
            candidates,
            trimmed,
            24,
            12,
            { model.embeddingOfTurnText(it.text) },
            currentTurnEmbedding
        )
        .map { CompanionMessage(it.fromUser, it.text) }
}
