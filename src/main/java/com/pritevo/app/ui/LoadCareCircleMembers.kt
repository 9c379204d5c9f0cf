/*
 * Loads member grants from the view model into the given Compose state.
 */
package com.pritevo.app.ui

import androidx.compose.runtime.MutableState

suspend fun loadCareCircleMembers(
    model: CareCircleGrantsViewModel,
    state: MutableState<List<CareCircleMemberGrants>>,
) {
    // Any exception from loading sets the list to empty instead of passing the error on.
    runCatching { model.loadState() }
        .onSuccess { state.value = it }
        .onFailure { state.value = emptyList() }
}
