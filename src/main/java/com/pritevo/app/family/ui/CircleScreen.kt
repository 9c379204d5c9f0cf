/*
 * Builds the care-circle screen for the active household. Members other than the parent are drawn
 * as a ring and as rows, and owners get SOS switches for caregivers, the caregiver code, host
 * invites and removal, and former hosts. Dialog state for editing a member and for care access is
 * held here as nullable member holders and passed to the row content, which sets them to open a
 * dialog. The isCaregiver flag hides every management card from caregivers, and each card's
 * visibility is decided from current FamilyViewModel fields on every recomposition.
 */
package com.pritevo.app.family.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.net.Member
import com.pritevo.app.net.HostRemoval
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * The care circle around the parent in view: the ring, each member (edit, caregiver rights and
 * access), SOS for caregivers, the caregiver code, host invites and removal, and former hosts.
 */
@Composable
internal fun CircleScreen(vm: FamilyViewModel) {
    val c = LocalNareaColors.current
    // A non-null member opens its dialog, and the dialog's dismiss callback sets it back to null.
    val editing: MutableState<Member?> = remember { mutableStateOf(null) }
    val accessEditing: MutableState<Member?> = remember { mutableStateOf(null) }
    editing.value?.let { m -> EditMemberDialog(m, vm) { editing.value = null } }
    accessEditing.value?.let { m -> CareAccessDialog(m, vm) { accessEditing.value = null } }
    // The parent is left out because the parent sits at the ring's centre and not in the rows. The
    // same filtered list drives both the ring and the rows, so row indices match.
    val members = vm.members.filter { it.role != "parent" }
    val caregivers = members.filter { it.role == "caregiver" }
    // Built from the same members list that the items call below indexes into, so both must stay
    // the same list.
    val rows = CircleScreenItemContent(members, vm, vm.activeHouseholdId, accessEditing, editing)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { SectionTitle(stringResource(R.string.family_circle_title), Modifier.padding(top = 8.dp)) }
        item {
            // Any member who is not a caregiver, whatever its role, is drawn on the family side of
            // the ring.
            KringConstellation(
                nodes = members.map { m ->
                    KringNode(m.name, m.relationship.orEmpty(), family = m.role != "caregiver", isMe = m.id == vm.myMemberId())
                },
                familyLegend = stringResource(R.string.family_memberrow_role_default_family),
                careLegend = stringResource(R.string.family_memberrow_role_caregiver),
            ) {
                Box(Modifier.size(KringCenterAvatar).background(c.primary, CircleShape), contentAlignment = Alignment.Center) {
                    // Shows the first character of the host name, uppercased ("anna" gives "A"),
                    // or "?" when the name is empty.
                    Text(vm.selectedHostName.take(1).uppercase().ifEmpty { "?" }, color = c.onFill, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Keyed by member id, so each row keeps its state when members are added or removed.
        items(members.size, key = { members[it].id }) { with(rows) { invoke(it) } }
        // Only a non-caregiver viewer sees this card, and only when at least one caregiver exists.
        if (caregivers.isNotEmpty() && !vm.isCaregiver) item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text(stringResource(R.string.family_circle_sos_caregivers_title), fontWeight = FontWeight.Bold, color = c.text)
                    Text(stringResource(R.string.family_circle_sos_caregivers_desc), color = c.textMuted, fontSize = 13.sp)
                    caregivers.forEach { m ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(m.name + " · " + stringResource(R.string.family_memberrow_sos_toggle_label), Modifier.weight(1f), color = c.text)
                            // A null sosEnabled reads as off here.
                            Switch(checked = m.sosEnabled == true, onCheckedChange = SosToggleHandler(vm, m))
                        }
                    }
                }
            }
        }
        // Caregivers never see the caregiver code card.
        if (!vm.isCaregiver) item { CaregiverCodeCard(vm) }
        if (HostRemoval.canStartHostInvite(vm.activeHouseholdId, vm.isCaregiver)) item { HostInviteCard(vm) }
        if (FormerHosts.showSection(vm.formerHosts, vm.isCaregiver)) item {
            Column(Modifier.padding(bottom = 12.dp)) {
                Text(stringResource(R.string.family_former_hosts_title), fontWeight = FontWeight.Bold, color = c.text)
                FormerHostsList(vm)
            }
        }
    }
}

/** Change how a member is named and related. */
@Composable
private fun EditMemberDialog(m: Member, vm: FamilyViewModel, onDismiss: () -> Unit) {
    // Seeded from the member when the dialog first composes; edits stay local until saving
    // succeeds.
    var name by remember { mutableStateOf(m.name) }
    var relationship by remember { mutableStateOf(m.relationship.orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.family_editmember_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(stringResource(R.string.family_editmember_label_name)) })
                OutlinedTextField(relationship, { relationship = it }, singleLine = true, label = { Text(stringResource(R.string.family_editmember_label_relationship)) })
                if (failed) Text(stringResource(R.string.family_editmember_save_failed), color = LocalNareaColors.current.threat)
            }
        },
        confirmButton = {
            Button(enabled = !busy && name.isNotBlank(), onClick = {
                busy = true; failed = false
                vm.updateMember(m.id, name.trim(), relationship.trim().ifBlank { null }) { ok -> busy = false; if (ok) onDismiss() else failed = true }
            }) { Text(stringResource(if (busy) R.string.family_editmember_busy else R.string.family_editmember_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.family_editmember_cancel)) } },
    )
}

/** Invite another parent's phone as a host of this circle, and remove hosts. */
@Composable
private fun HostInviteCard(vm: FamilyViewModel) {
    val c = LocalNareaColors.current
    val context = LocalContext.current
    // Holds the memberId waiting for confirmation; null means no confirm dialog.
    var removing by remember { mutableStateOf<String?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.family_circle_invite_title), fontWeight = FontWeight.Bold, color = c.text)
            val code = vm.hostInviteCode
            // While an invite code exists the card shows it with share and close actions, and
            // creation is hidden until clearHostInvite removes the code.
            if (code != null) {
                Text(stringResource(R.string.family_circle_invite_code_label), color = c.textMuted, fontSize = 13.sp)
                Text(code, fontWeight = FontWeight.Bold, fontSize = 22.sp, color = c.accent)
                // Shares plain text through the system chooser. FLAG_ACTIVITY_NEW_TASK is added
                // because the start uses the composition's context, which may not be an activity.
                Button(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, context.getString(R.string.family_circle_invite_share_message, code))
                    }
                    context.startActivity(
                        Intent.createChooser(send, context.getString(R.string.family_circle_invite_chooser_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }) { Text(stringResource(R.string.family_circle_invite_share_button)) }
                TextButton(onClick = { vm.clearHostInvite() }) { Text(stringResource(R.string.host_invite_close)) }
            } else {
                vm.hostInviteError?.let { Text(it, color = c.threat, fontSize = 13.sp) }
                // The button is disabled while a creation is running, so repeated taps can't start
                // a second invite.
                OutlinedButton(enabled = !vm.hostInviteBusy, onClick = { vm.createHostInvite() }) {
                    Text(stringResource(if (vm.hostInviteBusy) R.string.host_invite_busy else R.string.host_invite_title))
                }
            }
            // The host list and its remove buttons appear only when HostRemoval allows it for this
            // host count and viewer.
            if (HostRemoval.canRemove(vm.hosts.size, vm.isCaregiver)) {
                vm.hosts.forEach { h ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(h.name.ifBlank { stringResource(R.string.family_hostpicker_unnamed) }, Modifier.weight(1f), color = c.text)
                        // Every remove button is disabled while any removal is running, not just
                        // the one for the host being removed.
                        TextButton(enabled = vm.hostRemoveBusyId == null, onClick = { removing = h.memberId }) {
                            Text(stringResource(R.string.host_remove_button))
                        }
                    }
                    // A removal error is a (memberId, message) pair, shown only under the host it
                    // belongs to.
                    vm.hostRemoveError?.takeIf { it.first == h.memberId }?.let { Text(it.second, color = c.threat, fontSize = 13.sp) }
                }
            }
        }
    }
    // Drawn outside the Card, and cleared before removeHost runs so the dialog closes at once.
    removing?.let { memberId ->
        AlertDialog(
            onDismissRequest = { removing = null },
            text = { Text(stringResource(R.string.host_remove_confirm)) },
            confirmButton = { TextButton(onClick = { removing = null; vm.removeHost(memberId) }) { Text(stringResource(R.string.host_remove_confirm_button)) } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(stringResource(R.string.host_remove_cancel)) } },
        )
    }
}
