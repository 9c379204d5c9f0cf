package com.pritevo.app.ui

import com.pritevo.app.companion.CompanionMessage
import com.pritevo.app.memory.ConversationHistoryRetriever
import com.pritevo.app.memory.HistoryTurn

// Picks the history turns for the current message from the transcript since the last
// conversation break, leaving out display-only messages.
internal fun CompanionViewModel.selectTurns(
    trimmed: String,
    currentTurnEmbedding: FloatArray?,
): List<CompanionMessage> = ConversationHistoryRetriever.select(
    sinceLastConversationBreak(messages.filter { !it.displayOnly })
        .map { HistoryTurn(fromUser = it.fromUser, text = it.text) },
    trimmed,
    14,
    8,
    { turn -> embeddingOfTurnText(turn.text) },
    currentTurnEmbedding,
).map { CompanionMessage(it.fromUser, it.text) }
