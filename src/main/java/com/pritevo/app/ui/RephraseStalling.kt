package com.pritevo.app.ui

import com.pritevo.app.util.looksLikeYesNoReply
import kotlinx.coroutines.delay

// Stalling rephrase: if the turn is still THINKING after the delay, a rephrase
// of the user's text is added as an assistant message and spoken.
internal suspend fun rephraseStalling(
    model: CompanionViewModel,
    trimmed: String
) {
    // Waits 12 seconds; the state check then skips the rephrase if the turn has left THINKING.
    delay(12000L)
    if (model.conversationState != ConversationState.THINKING) return
    // Yes/no-shaped turns get no rephrase.
    if (looksLikeYesNoReply(trimmed)) return
    val rephrase = model.rephraseForStalling(trimmed)
    val rephraseMessage = ChatMessage(false, rephrase)
    model.messages += rephraseMessage
    model.saveMessages()
    // State becomes SPEAKING before speech starts.
    model.conversationState = ConversationState.SPEAKING
    model.speakPipelined(rephrase)
    // The real answer is still pending while the rephrase is the latest message.
    if (model.conversationState == ConversationState.SPEAKING &&
        model.messages.lastOrNull() === rephraseMessage
    ) {
        model.conversationState = ConversationState.THINKING
    }
}
