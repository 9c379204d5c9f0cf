/*
 * Forwards each toggle value with the held member's id to the view model's SOS setting.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.family.net.Member

internal class SosToggleHandler(
    private val vm: FamilyViewModel,
    private val m: Member,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vm.setMemberSosEnabled(m.id, enabled)
    }
}
