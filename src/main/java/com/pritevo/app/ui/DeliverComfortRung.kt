package com.pritevo.app.ui

/**
 * Delivers one comfort rung: adds the message to the chat, records whether the spoken text
 * contains a question, speaks it, and then reports the rung as delivered.
 */
internal suspend fun deliverComfortRung(viewModel: CompanionViewModel, text: String, spoken: String, sourceType: String, contextJson: String) {
    viewModel.messages.add(ChatMessage(false, text))
    // The flag comes from the spoken text, not the displayed text.
    viewModel.lastSpokenContainsQuestion = SpokenQuestion.containsQuestion(spoken)
    viewModel.saveMessages()
    viewModel.tts.speak(spoken)
    // Reported only after speak has been called.
    viewModel.onComfortRungDelivered(sourceType, contextJson)
}
