/*
 * Adapts the settings model into a plain String-to-Unit function for callers that expect one.
 */
package com.pritevo.app.ui

import kotlin.Unit

/** Bound reference to [SettingsViewModel.updateName]. */
internal class UpdateNameReference(
    private val vm: SettingsViewModel,
) : Function1<String, Unit> {
    /**
     * Each call forwards the name unchanged, with no checks of its own.
     */
    override fun invoke(name: String) = vm.updateName(name)
}
