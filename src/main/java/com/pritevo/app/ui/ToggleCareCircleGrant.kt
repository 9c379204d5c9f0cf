package com.pritevo.app.ui

import androidx.compose.runtime.MutableState

suspend fun toggleCareCircleGrant(
    model: CareCircleGrantsViewModel,
    memberId: String,
    domain: String,
    currentlyActive: Boolean,
    state: MutableState<List<CareCircleMemberGrants>>,
) {
    // Failures are ignored; the current state is kept as it is.
    runCatching {
        model.toggleGrant(
            memberId = memberId,
            domain = domain,
            currentlyActive = currentlyActive,
        )
        // State is reloaded from the model, not flipped locally, and only after toggleGrant
        // returns.
        state.value = model.loadState()
    }
}
