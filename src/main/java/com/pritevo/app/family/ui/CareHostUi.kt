/*
 * Compose screens that let a user choose which hosts (scopes) a caregiver may read: minting a
 * caregiver code, re-picking an existing member's hosts, and listing former hosts that can be
 * purged. In both pickers the selection is local remembered state holding scope ids; each row
 * flips one id through CareHosts.toggle, and CareHosts.canSave gates both the warning text and the
 * submit button. Submitting goes to FamilyViewModel, whose busy, error and result fields are read
 * back on recomposition to decide what to show. HostCheckRow is the shared row used by both
 * pickers.
 */
package com.pritevo.app.family.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.net.HostDto
import com.pritevo.app.family.net.Member
import com.pritevo.app.ui.theme.LocalNareaColors

/** A host (scope) row with a label and a checkbox. */
@Composable
private fun HostCheckRow(host: HostDto, checked: Boolean, onToggle: () -> Unit) {
    // The whole row is the toggleable target, so tapping the label or the box flips the value;
    // Role.Checkbox gives accessibility services the checkbox semantics.
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 48.dp) // touch target
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onToggle() }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null so the checkbox only draws its state and does not take clicks
        // itself; the row's toggleable handles the tap, so each tap toggles once, not twice.
        Checkbox(checked = checked, onCheckedChange = null)
        // A blank or whitespace-only name falls back to the unnamed-host string.
        Text(
            text = host.name.ifBlank { stringResource(R.string.family_hostpicker_unnamed) },
            fontSize = 16.sp,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}

/**
 * Mint a caregiver code pinned to the chosen hosts, then offer to share it
 * or start over.
 */
@Composable
fun CaregiverCodeCard(vm: FamilyViewModel) {
    // Seeded once from the default selection.
    val selection = remember { mutableStateOf(CareHosts.defaultSelection(vm.hosts)) }
    val colors = LocalNareaColors.current
    // The context is captured here because the share click handler runs outside composition and
    // cannot read LocalContext there.
    val context = LocalContext.current
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.card)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.family_caregiver_code_title), color = colors.primary, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.family_caregiver_code_desc),
                color = colors.textMuted, fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
            )
            // The card shows the minted code when caregiverCodeResult is non-null and the host
            // picker otherwise.
            val minted = vm.caregiverCodeResult
            if (minted != null) {
                // Success: show the code and offer to share it.
                Text(
                    minted, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                    color = colors.accent,
                )
                // Wrapping the send intent in a chooser always shows the share sheet, and
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
                // Activity.
                Button(
                    onClick = {
                        // Share the minted code via the system share sheet.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // The share text is a formatted string resource with the minted code
                            // as its argument.
                            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.family_caregiver_code_share_message, minted))
                        }
                        context.startActivity(
                            Intent.createChooser(send, context.getString(R.string.family_circle_invite_chooser_title))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) { Text(stringResource(R.string.family_caregiver_code_share_btn)) }
                // The button calls clearCaregiverCode so the user can mint another code.
                OutlinedButton(
                    onClick = { vm.clearCaregiverCode() },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                ) { Text(stringResource(R.string.family_caregiver_code_more)) }
            } else {
                // Host picker over the circle's hosts.
                vm.hosts.forEach { host ->
                    val checked = host.scopeId in selection.value
                    // CareHosts.toggle returns a new selection, and assigning it to the state
                    // value recomposes the rows with updated checkmarks.
                    HostCheckRow(host, checked) {
                        selection.value = CareHosts.toggle(selection.value, host.scopeId)
                    }
                }
                // canSave on the current selection drives both this warning and the enabled state
                // of the mint button below.
                if (!CareHosts.canSave(selection.value)) {
                    Text(
                        stringResource(R.string.family_care_access_need_one),
                        color = colors.threat, fontSize = 13.sp,
                    )
                }
                // The error from the last mint shows above the button and stays until the view
                // model changes it.
                val error = vm.caregiverCodeError
                if (error != null) {
                    Text(error, color = colors.threat, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                }
                // Minting is also disabled while caregiverCodeBusy is true, so a second tap cannot
                // start a second mint while one is running.
                val canMint = CareHosts.canSave(selection.value) && !vm.caregiverCodeBusy
                Button(
                    onClick = { vm.generateCaregiverCode(selection.value) },
                    enabled = canMint,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) { Text(stringResource(R.string.family_caregiver_code_generate)) }
            }
        }
    }
}

/**
 * Re-pick the hosts this caregiver reads in the active circle, pre-ticked
 * with the current selection.
 */
@Composable
fun CareAccessDialog(member: Member, vm: FamilyViewModel, onDismiss: () -> Unit) {
    // With no active household, an empty id is passed to currentSelection.
    val circleId = vm.activeHouseholdId ?: ""
    // remember has no keys, so the pre-ticked selection is computed once when the dialog enters
    // composition and is not reseeded while it stays open.
    val selection = remember { mutableStateOf(CareHosts.currentSelection(member, vm.hosts, circleId)) }
    val colors = LocalNareaColors.current
    // Back presses and taps outside the dialog also clear the save error, the same as Cancel; Save
    // is disabled whenever careScopesBusyId is non-null, whichever member that save belongs to.
    AlertDialog(
        onDismissRequest = { vm.clearCareScopesError(); onDismiss() },
        // Cancel clears the save error so it doesn't carry into the next
        // sheet; Save closes the sheet only on success.
        confirmButton = {
            Button(
                onClick = { vm.saveCareScopes(member.id, selection.value) { ok -> if (ok) onDismiss() } },
                enabled = CareHosts.canSave(selection.value) && vm.careScopesBusyId == null,
            ) { Text(stringResource(R.string.family_care_access_save)) }
        },
        dismissButton = {
            TextButton(onClick = { vm.clearCareScopesError(); onDismiss() }) { Text(stringResource(R.string.family_care_access_cancel)) }
        },
        title = { Text(stringResource(R.string.family_care_access_title), color = colors.primary, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // The hint is formatted with the member's name.
                Text(
                    stringResource(R.string.family_care_access_hint, member.name),
                    color = colors.textMuted, fontSize = 14.sp,
                )
                Spacer(Modifier.height(6.dp))
                // Same toggle pattern as the code card: each row adds or removes that host's
                // scopeId in the local selection.
                vm.hosts.forEach { host ->
                    val checked = host.scopeId in selection.value
                    HostCheckRow(host, checked) {
                        selection.value = CareHosts.toggle(selection.value, host.scopeId)
                    }
                }
                if (!CareHosts.canSave(selection.value)) {
                    Text(
                        stringResource(R.string.family_care_access_need_one),
                        color = colors.threat, fontSize = 13.sp,
                    )
                }
                // Error from the last save.
                val error = vm.careScopesError
                // The save error stays on screen until Cancel or dismissal clears it.
                if (error != null) {
                    Text(error, color = colors.threat, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        },
    )
}

/**
 * The circle's former hosts. Each shows its display name; one that can
 * still be purged gets a delete button behind a confirmation, otherwise a
 * note that there is nothing left to delete.
 */
@Composable
fun FormerHostsList(vm: FamilyViewModel) {
    val colors = LocalNareaColors.current
    // Two fallbacks are loaded: one for the standalone label and one for use inside a sentence
    // such as the delete prompt.
    val neutral = stringResource(R.string.family_former_hosts_unnamed)
    val neutralRef = stringResource(R.string.family_former_hosts_unnamed_ref)
    Text(
        stringResource(R.string.family_former_hosts_desc),
        color = colors.textMuted, fontSize = 14.sp,
        modifier = Modifier.padding(bottom = 6.dp),
    )
    // Each former host gets a delete button and confirmation when canPurge is true, and the purged
    // note otherwise.
    vm.formerHosts.forEach { host ->
        val label = FormerHosts.displayName(host, neutral)
        val ref = FormerHosts.nameInSentence(host, neutralRef)
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (FormerHosts.canPurge(host)) {
                // Keying remember on scopeId resets the confirm flag if a different host comes to
                // occupy this position in the list, so an open confirmation never moves to another
                // host.
                var confirm by remember(host.scopeId) { mutableStateOf(false) }
                // Delete buttons for all hosts are disabled while any purge is running, because
                // purgeBusyId is checked only against null.
                TextButton(onClick = { confirm = true }, enabled = vm.purgeBusyId == null) {
                    Text(stringResource(R.string.family_former_hosts_delete, ref), color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                }
                // purgeError pairs a scopeId with a message, so the message shows only under the
                // host whose purge failed.
                vm.purgeError?.takeIf { it.first == host.scopeId }?.let { (_, msg) ->
                    Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                }
                // The confirmation is shown while confirm is true; any of its three exits sets
                // confirm back to false.
                if (confirm) {
                    AlertDialog(
                        onDismissRequest = { confirm = false },
                        text = { Text(stringResource(R.string.family_former_hosts_confirm, ref)) },
                        confirmButton = {
                            TextButton(onClick = { confirm = false; vm.purgeFormerHost(host.scopeId) }) {
                                // The confirm action sets confirm to false before calling
                                // purgeFormerHost, so the dialog closes right away and the purge
                                // is requested once per confirmation.
                                Text(stringResource(R.string.family_former_hosts_confirm_btn))
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.report_cancel)) }
                        },
                    )
                }
            } else {
                // Nothing left to purge: just show what it was.
                Text(
                    stringResource(R.string.family_former_hosts_purged),
                    color = colors.textMuted, fontSize = 14.sp,
                )
            }
        }
    }
}
