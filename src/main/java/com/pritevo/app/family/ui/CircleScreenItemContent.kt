/*
 * Draws one member row of a list by index and picks which caregiver controls it shows, based on
 * the member's role and the viewer's state in the view model. Tapping edit or access writes the
 * member into the shared editing or accessEditing state. Rights changes go straight to the view
 * model.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pritevo.app.R
import com.pritevo.app.family.net.Member

internal class CircleScreenItemContent(
    private val items: List<Member>,
    private val vm: FamilyViewModel,
    private val householdId: String?,
    private val accessEditing: MutableState<Member?>,
    private val editing: MutableState<Member?>,
) {
    @Composable
    internal operator fun LazyItemScope.invoke(index: Int) {
        val m = items[index]
        val isCaregiver = m.role == "caregiver"
        // Access details are only shown to a non-caregiver viewer, and only for a
        // caregiver reachable through this household (CareHosts.canReach).
        val canViewAccess = isCaregiver && !vm.isCaregiver && CareHosts.canReach(m, householdId.orEmpty(), vm.personalId())
        // Only a caregiver viewing their own row may adjust rights. Every other row passes null,
        // so MemberRow gets no rights callback.
        val canAdjustRights = isCaregiver && vm.isCaregiver && m.id == vm.myMemberId()
        // Rights are looked up by member id and passed with the SOS flag through
        // caregiverRightsShown. Without view access the row gets null.
        val rights = if (canViewAccess) caregiverRightsShown(vm.caregiverRights[m.id], m.sosEnabled) else null

        MemberRow(
            m = m,
            isMe = m.id == vm.myMemberId(),
            onEdit = { editing.value = m },
            onOwnRightsChange = if (canAdjustRights) {
                { updated -> vm.updateOwnCaregiverRights(m, updated) }
            } else {
                null
            },
            caregiverRights = rights,
            accessNote = when {
                // The two notes never overlap. The no-access note, naming the selected host, needs
                // a host picker and an unreachable caregiver. The unknown-rights note is for a
                // reachable caregiver with no rights entry.
                isCaregiver && !vm.isCaregiver && vm.showHostPicker && !canViewAccess ->
                    stringResource(R.string.family_care_access_none, vm.selectedHostName)
                canViewAccess && vm.caregiverRights[m.id] == null -> stringResource(R.string.family_care_rights_unknown)
                else -> null
            },
            onRightChange = CaregiverRightToggle(vm, m),
            onAccessEdit = if (isCaregiver && !vm.isCaregiver && CareHosts.showHostChoice(vm.hosts)) {
                { accessEditing.value = m }
            } else {
                null
            },
        )
    }
}
