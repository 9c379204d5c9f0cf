package com.pritevo.app.family.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.net.MedicationDto
import com.pritevo.app.ui.theme.LocalNareaColors
import java.time.LocalDate
import java.time.ZoneId

/** The Activity a composable's context wraps, for flows (Play) that need one. */
internal fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * The medication plan of the parent in view: the active medications with edit and delete, the
 * medication plan's paywall while the household lacks it, and the history of the last weeks.
 */
@Composable
internal fun MedicatieScreen(vm: FamilyViewModel) {
    val c = LocalNareaColors.current
    val context = LocalContext.current
    val editingMed: MutableState<MedicationDto?> = remember { mutableStateOf(null) }
    val deletingMed: MutableState<MedicationDto?> = remember { mutableStateOf(null) }
    var adding by remember { mutableStateOf(false) }
    var confirmUpgrade by remember { mutableStateOf(false) }
    LaunchedEffect(vm.personalId()) { vm.loadMedicationHistory() }
    val entitled = vm.planInfo.medicatieEntitled
    if (adding || editingMed.value != null) {
        AddMedicationDialog(vm, editingMed.value, onDismiss = { adding = false; editingMed.value = null })
    }
    deletingMed.value?.let { med ->
        AlertDialog(
            onDismissRequest = { deletingMed.value = null },
            title = { Text(stringResource(R.string.family_medicatie_delete_confirm_title)) },
            text = { Text(stringResource(R.string.family_medicatie_delete_confirm_text, med.name)) },
            confirmButton = {
                TextButton(onClick = { deletingMed.value = null; vm.deleteMedication(med.id) }) {
                    Text(stringResource(R.string.family_medicatie_delete_confirm_button))
                }
            },
            dismissButton = { TextButton(onClick = { deletingMed.value = null }) { Text(stringResource(R.string.family_medicatie_delete_confirm_cancel)) } },
        )
    }
    if (confirmUpgrade) {
        AlertDialog(
            onDismissRequest = { confirmUpgrade = false },
            title = { Text(stringResource(R.string.family_medupgrade_title)) },
            text = { Text(stringResource(R.string.family_medupgrade_text)) },
            confirmButton = { TextButton(onClick = { confirmUpgrade = false; vm.upgradeToMedicatie() }) { Text(stringResource(R.string.family_medupgrade_confirm)) } },
            dismissButton = { TextButton(onClick = { confirmUpgrade = false }) { Text(stringResource(R.string.family_medupgrade_cancel)) } },
        )
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(Modifier.padding(top = 8.dp)) {
                SectionTitle(stringResource(R.string.family_medicatie_title))
                Text(stringResource(R.string.family_medicatie_desc, vm.selectedHostName), color = c.textMuted, fontSize = 13.sp)
            }
        }
        if (vm.medicationDenied) {
            item { HealthNotShared(vm.selectedHostName) }
            return@LazyColumn
        }
        if (!entitled) item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.family_medpaywall_title), fontWeight = FontWeight.Bold, color = c.text)
                    Text(stringResource(R.string.family_medpaywall_desc), color = c.textMuted)
                    val billing = vm.billing
                    if (billing.enabled) {
                        val price = billing.productFor("medicatie")?.let { vm.playPrices?.get(it) }
                        Text(price ?: stringResource(R.string.billing_play_price_unknown), color = c.text)
                        if (!billing.isPayer) Text(stringResource(R.string.billing_play_payer_only), color = c.textMuted, fontSize = 13.sp)
                    }
                    Button(
                        enabled = !billing.enabled || billing.isPayer,
                        onClick = {
                            val activity = context.findActivity()
                            if (billing.enabled && activity != null) vm.buyWithPlay(activity, "medicatie") else confirmUpgrade = true
                        },
                    ) { Text(stringResource(R.string.family_medpaywall_upgrade_button)) }
                }
            }
        }
        vm.planStatus?.let { item { Text(it, color = c.attentionText) } }
        vm.medicationStatus?.let { item { Text(it, color = c.textMuted) } }
        item {
            Row {
                Text(stringResource(R.string.family_medicatie_active_title), Modifier.weight(1f), fontWeight = FontWeight.Bold, color = c.text)
                if (entitled) TextButton(onClick = { adding = true }) { Text(stringResource(R.string.family_medicatie_add_button)) }
            }
        }
        if (vm.medications.isEmpty()) item { Text(stringResource(R.string.family_medicatie_empty), color = c.textMuted) }
        items(vm.medications, key = { it.id }) { med ->
            Card(Modifier.fillMaxWidth()) {
                if (entitled) MedicationRowContent(med, context, editingMed, deletingMed)
                else Text(med.name + " · " + med.dosage, Modifier.padding(14.dp), color = c.text)
            }
        }
        item {
            Column {
                Text(stringResource(R.string.family_medhistory_title), fontWeight = FontWeight.Bold, color = c.text)
                Text(stringResource(R.string.family_medhistory_hint), color = c.textMuted, fontSize = 13.sp)
                if (vm.medicationHistory.isEmpty()) Text(stringResource(R.string.family_medhistory_empty), color = c.textMuted)
            }
        }
        val history = vm.medicationHistory.sortedByDescending { it.date }
        val day = MedicationHistoryDayItem(history)
        items(history.size) { day(this, it) }
    }
}

/** The moments a medication can be taken at, stored as named presets. */
private val MOMENTS = listOf(
    "MORNING" to R.string.family_timeofday_morning,
    "NOON" to R.string.family_timeofday_noon,
    "EVENING" to R.string.family_timeofday_evening,
)

/** Swatches a medication can be marked with. */
private val COLORS = listOf("#1565C0", "#2E7D32", "#C62828", "#F9A825", "#6A1B9A")

/** Add a medication, or change [editing]: name, dose, moments, how often, notes and colour. */
@Composable
internal fun AddMedicationDialog(vm: FamilyViewModel, editing: MedicationDto?, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(editing?.name.orEmpty()) }
    var dosage by remember { mutableStateOf(editing?.dosage.orEmpty()) }
    var moments by remember { mutableStateOf(editing?.timeOfDay?.split(",")?.map { it.trim().uppercase() }?.toSet() ?: setOf("MORNING")) }
    var frequency by remember { mutableStateOf(editing?.frequency ?: "daily") }
    var notes by remember { mutableStateOf(editing?.instructions.orEmpty()) }
    var color by remember { mutableStateOf(editing?.color ?: COLORS.first()) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (editing == null) R.string.family_addmedication_title_add else R.string.family_addmedication_title_edit)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(stringResource(R.string.family_addmedication_label_name)) })
                OutlinedTextField(dosage, { dosage = it }, singleLine = true, label = { Text(stringResource(R.string.family_addmedication_label_dosage)) })
                Text(stringResource(R.string.family_addmedication_time_label))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    MOMENTS.forEach { (key, label) ->
                        FilterChip(
                            selected = key in moments,
                            onClick = { moments = if (key in moments) moments - key else moments + key },
                            label = { Text(stringResource(label)) },
                        )
                    }
                }
                if (moments.isEmpty()) Text(stringResource(R.string.family_addmedication_time_required), color = LocalNareaColors.current.threat, fontSize = 13.sp)
                Text(stringResource(R.string.family_addmedication_frequency_label))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    FilterChip(selected = frequency == "daily", onClick = { frequency = "daily" }, label = { Text(stringResource(R.string.family_frequency_daily)) })
                    FilterChip(selected = frequency == "weekdays", onClick = { frequency = "weekdays" }, label = { Text(stringResource(R.string.family_frequency_weekdays)) })
                }
                OutlinedTextField(notes, { notes = it }, label = { Text(stringResource(R.string.family_addmedication_label_notes)) })
                Text(stringResource(R.string.family_addmedication_color_label))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    COLORS.forEachIndexed { i, hex ->
                        FilterChip(selected = color == hex, onClick = { color = hex }, label = { Text("${i + 1}") })
                    }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy && name.isNotBlank() && dosage.isNotBlank() && moments.isNotEmpty(),
                onClick = {
                    busy = true
                    val timeOfDay = MOMENTS.map { it.first }.filter { it in moments }.joinToString(",")
                    val done: (Boolean) -> Unit = { ok -> busy = false; if (ok) onDismiss() }
                    if (editing == null) {
                        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        vm.addMedication(name.trim(), dosage.trim(), timeOfDay, frequency, notes.trim(), color, start, null, done)
                    } else {
                        vm.updateMedication(editing.id, name.trim(), dosage.trim(), timeOfDay, frequency, notes.trim(), color, editing.startDate, editing.endDate, done)
                    }
                },
            ) {
                Text(
                    stringResource(
                        when {
                            busy -> R.string.family_addmedication_busy
                            editing == null -> R.string.family_addmedication_add
                            else -> R.string.family_addmedication_save
                        },
                    ),
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.family_addmedication_cancel)) } },
    )
}
