/*
 * Saves the cognitive-support setting, then reloads all settings into Compose state.
 */
package com.pritevo.app.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.host.HostModelSettingsState
import com.pritevo.app.host.HostModelViewModel

suspend fun setCognitiveSupportAndReload(
    model: HostModelViewModel,
    enabled: Boolean,
    state: MutableState<HostModelSettingsState>,
) {
    model.setCognitiveSupportEnabled(enabled)
    // Reloading after the write lets the state show the saved value; if the write throws, no
    // reload happens.
    state.value = model.loadState()
}
