/*
 * Copies the view model's loaded host settings into the given Compose state.
 */
package com.pritevo.app.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.host.HostModelSettingsState
import com.pritevo.app.host.HostModelViewModel

suspend fun loadHostModelState(
    model: HostModelViewModel,
    state: MutableState<HostModelSettingsState>,
) {
    // Unlike the care-circle loader, a failure here propagates and the state keeps its previous
    // value.
    state.value = model.loadState()
}
