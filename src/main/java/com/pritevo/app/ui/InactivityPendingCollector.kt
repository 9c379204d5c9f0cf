package com.pritevo.app.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Fires the inactivity check-in when the pending flag is set and no check-in is active yet.
 */
internal class InactivityPendingCollector(private val viewModel: CompanionViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false flag or an already active check-in does nothing, so check-ins never stack.
        if (value && !viewModel.inactivityCheckActive) viewModel.fireInactivityCheckIn()
    }
}
