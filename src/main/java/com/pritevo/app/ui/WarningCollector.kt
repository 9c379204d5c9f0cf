package com.pritevo.app.ui

import com.pritevo.app.shield.ShieldChatEvents

import kotlinx.coroutines.flow.FlowCollector

/**
 * A warning arrives mid-session. Surface it in the chat list once, if it has not been
 * claimed for display already.
 */
internal class WarningCollector(private val viewModel: CompanionViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // When the claim fails, the warning is neither added to the chat nor saved.
        if (ShieldChatEvents.claimForDisplay(value)) {
            viewModel.messages.add(ChatMessage(false, value))
            viewModel.saveMessages()
        }
    }
}
