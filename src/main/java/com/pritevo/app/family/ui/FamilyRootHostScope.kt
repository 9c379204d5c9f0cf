/*
 * Selects the host matching an opened scope id. Any non-null id is reported handled, even
 * unmatched.
 */
package com.pritevo.app.family.ui

internal suspend fun handleOpenHostScope(
    openHostScopeId: String?,
    vm: FamilyViewModel,
    onHostScopeHandled: () -> Unit,
) {
    HostPushIntent.selectionFor(openHostScopeId, vm.hosts, vm.personalId())?.let { selection ->
        vm.selectHost(selection)
    }
    if (openHostScopeId != null) onHostScopeHandled()
}
