/*
 * Snapshot of the two host settings the view model loads and edits.
 */
package com.pritevo.app.host

data class HostModelSettingsState(
    val responseLength: ResponseLength = ResponseLength.SHORT,
    val cognitiveSupportEnabled: Boolean = false,
)
