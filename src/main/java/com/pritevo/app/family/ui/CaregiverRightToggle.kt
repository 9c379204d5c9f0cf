package com.pritevo.app.family.ui

import com.pritevo.app.family.net.Member

internal class CaregiverRightToggle(
    private val vm: FamilyViewModel,
    private val m: Member,
) : (String, Boolean) -> Unit {
    /**
     * The right is set before SOS. The domain match is exact and case-sensitive, so other
     * spellings skip SOS.
     */
    override fun invoke(domain: String, on: Boolean) {
        vm.setCaregiverRight(m.id, domain, on)
        // The safety alerts right also switches the member's SOS setting.
        if (domain == "SAFETY_ALERTS") vm.setMemberSosEnabled(m.id, on)
    }
}
