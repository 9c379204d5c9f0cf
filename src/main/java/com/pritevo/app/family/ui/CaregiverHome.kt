/*
 * Builds the caregiver's main screen from FamilyViewModel state: linked clients, an add-client
 * button, a voice-message card, today's dashboard for the active client, and the medication list
 * with add, edit and delete dialogs. Local state decides what is on top. The voice flag swaps the
 * whole screen out, and the dialog states open dialogs over the list. The view model does the
 * loading and the changes, and this code only reads its fields and calls its actions. Medication
 * rows report edit and delete requests back through the two shared MutableState holders.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.net.MedicationDto
import com.pritevo.app.net.AppInfoInterceptor
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * A caregiver's home: the clients this phone is linked to (up to 25), adding one with a caregiver
 * code, voice messages, and the active client's morning check, mood, steps and medication.
 */
@Composable
internal fun CaregiverHome(vm: FamilyViewModel, onSwitchRole: () -> Unit) {
    val c = LocalNareaColors.current
    val context = LocalContext.current
    // Plain remember, not rememberSaveable, so an open add-client dialog is dropped when the
    // activity is recreated, while the voice screen below stays open.
    var adding by remember { mutableStateOf(false) }
    var voice by rememberSaveable { mutableStateOf(false) }
    // Passed by reference to MedicationRowContent, so a row can open the edit or delete dialog by
    // setting these holders.
    val editingMed: MutableState<MedicationDto?> = remember { mutableStateOf(null) }
    val deletingMed: MutableState<MedicationDto?> = remember { mutableStateOf(null) }
    var addingMed by remember { mutableStateOf(false) }
    // Called before the voice early return, so it stays in composition whether the home or the
    // voice screen is shown.
    RefreshOnLaterResumes(vm)
    // The early return leaves out the dialogs and the list below, so none of them can show over
    // the voice screen; onBack brings the home back.
    if (voice) {
        VoiceMessageScreen(vm, onBack = { voice = false })
        return
    }
    // One callback serves both cancel and a successful link, and in either case it just hides the
    // dialog.
    if (adding) AddClientDialog(vm) { adding = false }
    // One dialog handles both adding and editing: a null editingMed means a new medication, a
    // non-null one an edit. If both are set, the edit wins. Dismissing clears both, so neither
    // reopens it.
    if (addingMed || editingMed.value != null) {
        AddMedicationDialog(vm, editingMed.value, onDismiss = { addingMed = false; editingMed.value = null })
    }
    // The holder is cleared before deleteMedication is called, so the dialog closes at once
    // instead of waiting for the deletion.
    deletingMed.value?.let { med ->
        AlertDialog(
            onDismissRequest = { deletingMed.value = null },
            title = { Text(stringResource(R.string.family_caregiverdash_delete_title)) },
            text = { Text(stringResource(R.string.family_caregiverdash_delete_text, med.name)) },
            confirmButton = { TextButton(onClick = { deletingMed.value = null; vm.deleteMedication(med.id) }) { Text(stringResource(R.string.family_caregiverdash_delete_confirm)) } },
            dismissButton = { TextButton(onClick = { deletingMed.value = null }) { Text(stringResource(R.string.family_caregiverdash_delete_cancel)) } },
        )
    }
    Column(Modifier.fillMaxSize()) {
        FamilyHeader(
            roleLabel = stringResource(R.string.family_header_role_care),
            refreshing = vm.loading,
            refreshLabel = stringResource(R.string.family_caregiverhome_refresh),
            onRefresh = { vm.refresh() },
        )
        // The view model's error appears above the list and takes no list slot.
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { SectionTitle(stringResource(R.string.family_caregiverhome_header_title)) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are built by index, and each item gets the whole list plus its
                    // position rather than a single client.
                    items(vm.linkedList.size) { CaregiverHomeElderlyItem(vm.linkedList, vm, it) }
                }
            }
            // The button is hidden once canAddMore is false, so no further link can be started
            // from here.
            if (vm.canAddMore) item {
                OutlinedButton(onClick = { adding = true }) { Text(stringResource(R.string.family_caregiverhome_addclient_button)) }
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(stringResource(R.string.family_caregiverhome_voice_title), fontWeight = FontWeight.Bold, color = c.text)
                        Text(stringResource(R.string.family_caregiverhome_voice_desc), color = c.textMuted, fontSize = 13.sp)
                        TextButton(onClick = { voice = true }) { Text(stringResource(R.string.voice_circle_title)) }
                    }
                }
            }
            item { CaregiverDashboard(vm) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.family_caregiverdash_medication_title), Modifier.weight(1f), fontWeight = FontWeight.Bold, color = c.text)
                    // Without medication rights the add button disappears, and the list is
                    // replaced by a read-only note.
                    if (!vm.medicationDenied) TextButton(onClick = { addingMed = true }) { Text(stringResource(R.string.family_caregiverdash_medication_add_button)) }
                }
            }
            if (vm.medicationDenied) item { Text(stringResource(R.string.family_caregiverdash_medication_readonly_note), color = c.textMuted) }
            else {
                item {
                    Text(
                        if (vm.medications.isEmpty()) stringResource(R.string.family_caregiverdash_medication_empty)
                        else stringResource(R.string.family_caregiverdash_medication_count, vm.medications.size),
                        color = c.textMuted, fontSize = 13.sp,
                    )
                }
                // Keying by id keeps each card's state with its medication when the list changes.
                // Ids must be unique, because LazyColumn rejects duplicate keys.
                items(vm.medications, key = { it.id }) { med ->
                    Card(Modifier.fillMaxWidth()) { MedicationRowContent(med, context, editingMed, deletingMed) }
                }
            }
            item {
                Column(Modifier.padding(vertical = 12.dp)) {
                    TextButton(onClick = onSwitchRole) { Text(stringResource(R.string.family_caregiverhome_switch_role)) }
                    // If AppInfoInterceptor has no X-App-Version header, an empty version is
                    // passed into the string.
                    Text(
                        stringResource(R.string.family_caregiverhome_version, AppInfoInterceptor.headers["X-App-Version"].orEmpty()),
                        color = c.textMuted, fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** The active client today: morning check, sleep and mood, and steps. */
@Composable
private fun CaregiverDashboard(vm: FamilyViewModel) {
    // Shows one card with the morning check, mood and step counts of the active client.
    val c = LocalNareaColors.current
    val w = vm.latestWellness
    val h = vm.healthSummary
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.family_caregiverdash_morning_title), fontWeight = FontWeight.Bold, color = c.text)
            // A denied wellness share is checked before the missing-check case, so a caregiver
            // without rights sees the not-shared note even when a check exists. A blank host name
            // falls back to the default client label.
            if (vm.wellnessDenied) HealthNotShared(vm.selectedHostName.ifBlank { stringResource(R.string.family_default_client) })
            else if (w == null) Text(stringResource(R.string.family_caregiverdash_no_check_today), color = c.textMuted)
            else {
                Text(stringResource(R.string.family_caregiverdash_morning_at, formatTime(w.at)), color = c.text)
                // Any sleepQuality outside the three known values, null included, shows the mwah
                // label.
                Text(
                    stringResource(
                        R.string.family_caregiverdash_sleep_line,
                        stringResource(
                            when (w.sleepQuality) {
                                "goed" -> R.string.family_caregiverdash_sleep_goed
                                "prima" -> R.string.family_caregiverdash_sleep_prima
                                "niet_zo_goed" -> R.string.family_caregiverdash_sleep_nietzogoed
                                else -> R.string.family_caregiverdash_sleep_mwah
                            },
                        ),
                    ),
                    color = c.text,
                )
                Text(stringResource(R.string.family_caregiverdash_mental_title), fontWeight = FontWeight.SemiBold, color = c.text)
                // A missing wellbeing value shows the default dash instead of an empty line.
                Text(w.wellbeing ?: stringResource(R.string.family_default_dash), color = c.text)
                Text(stringResource(R.string.family_caregiverdash_mental_legend), color = c.textMuted, fontSize = 12.sp)
            }
            // The step lines sit outside the wellness branch, so they show even when wellness is
            // denied or no check exists today.
            Text(stringResource(R.string.family_caregiverdash_physical_title), fontWeight = FontWeight.SemiBold, color = c.text)
            Text(stringResource(R.string.family_caregiverdash_physical_steps, h.todaySteps), color = c.text)
            Text(stringResource(R.string.family_caregiverdash_physical_avg, h.weeklyAverage), color = c.textMuted, fontSize = 13.sp)
        }
    }
}

/** Link one more client with the caregiver code their family made. */
@Composable
private fun AddClientDialog(vm: FamilyViewModel, onDismiss: () -> Unit) {
    // The fields live inside the dialog, so they start empty each time it opens.
    var name by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.family_caregiverhome_addclient_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(stringResource(R.string.family_caregiverhome_addclient_label_name)) })
                OutlinedTextField(code, { code = it }, singleLine = true, label = { Text(stringResource(R.string.family_caregiverhome_addclient_label_code)) })
                // The view model's error is shown when there is one; otherwise the invalid-code
                // text covers the failure.
                if (failed) Text(vm.error ?: stringResource(R.string.familyvm_pairing_error_invalid_code), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(enabled = !busy && name.isNotBlank() && code.isNotBlank(), onClick = {
                busy = true; failed = false
                vm.addElderlyAsCaregiver(name.trim(), code.trim()) { ok -> busy = false; if (ok) onDismiss() else failed = true }
            }) { Text(stringResource(R.string.family_caregiverhome_addclient_confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.family_caregiverhome_addclient_cancel)) } },
    )
}
