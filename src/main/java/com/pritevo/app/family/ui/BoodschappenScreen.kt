/*
 * Lists a household's shared shopping lists in one of two views, active or archived, switched by a
 * pair of filter chips. Each card can request archiving or deleting a list by writing that list's
 * id into one of two shared confirmation states, which opens the matching dialog; only confirming
 * calls `FamilyViewModel`. Lists reload whenever the active household changes, and a final card
 * turns the grocery feature on or off through the view model.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * The shopping lists the parent shared: the open ones to archive once done, the archived ones of
 * the last two weeks to delete, and whether the parent's app offers groceries at all.
 */
@Composable
internal fun BoodschappenScreen(vm: FamilyViewModel) {
    val c = LocalNareaColors.current
    // This local view filter starts on the active lists and resets whenever the screen leaves
    // composition.
    var archived by remember { mutableStateOf(false) }
    // Each confirmation state holds the id of the list awaiting confirmation; an empty string
    // means no dialog is shown. The states are passed down to the cards, which set them.
    val archiveConfirm: MutableState<String> = remember { mutableStateOf("") }
    val deleteConfirm: MutableState<String> = remember { mutableStateOf("") }
    // Keyed on the household id, so the lists load on first composition and again after a
    // household switch, but not on other recompositions.
    LaunchedEffect(vm.activeHouseholdId) { vm.loadGroceryLists() }
    if (archiveConfirm.value.isNotEmpty()) {
        // The id is captured when the dialog is composed, so the confirm button acts on the list
        // that opened it.
        val id = archiveConfirm.value
        AlertDialog(
            onDismissRequest = { archiveConfirm.value = "" },
            title = { Text(stringResource(R.string.family_boodschappen_archive_title)) },
            text = { Text(stringResource(R.string.family_boodschappen_archive_text) + "\n" + stringResource(R.string.family_boodschappen_archive_keep_hint)) },
            confirmButton = {
                TextButton(onClick = { archiveConfirm.value = ""; vm.archiveGroceryList(id) }) {
                    Text(stringResource(R.string.family_boodschappen_archive_confirm))
                }
            },
            dismissButton = { TextButton(onClick = { archiveConfirm.value = "" }) { Text(stringResource(R.string.family_boodschappen_archive_cancel)) } },
        )
    }
    if (deleteConfirm.value.isNotEmpty()) {
        val id = deleteConfirm.value
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = "" },
            title = { Text(stringResource(R.string.family_boodschappen_delete_title)) },
            text = { Text(stringResource(R.string.family_boodschappen_delete_text)) },
            confirmButton = {
                TextButton(onClick = { deleteConfirm.value = ""; vm.deleteGroceryList(id) }) {
                    Text(stringResource(R.string.family_boodschappen_delete_confirm))
                }
            },
            dismissButton = { TextButton(onClick = { deleteConfirm.value = "" }) { Text(stringResource(R.string.family_boodschappen_archive_cancel)) } },
        )
    }
    // The archived view delegates its filtering and order to `GroceryArchive.archived`, passing
    // the current time on each recomposition. The active view keeps status "active" only, newest
    // `sentAt` first.
    val shown = if (archived) GroceryArchive.archived(vm.groceryLists, System.currentTimeMillis())
    else vm.groceryLists.filter { it.status == "active" }.sortedByDescending { it.sentAt }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(Modifier.padding(top = 8.dp)) {
                SectionTitle(stringResource(if (archived) R.string.family_boodschappen_title_archived else R.string.family_boodschappen_title_active))
                Text(stringResource(R.string.family_boodschappen_subtitle), color = c.textMuted, fontSize = 13.sp)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !archived, onClick = { archived = false }, label = { Text(stringResource(R.string.family_boodschappen_filter_active)) })
                FilterChip(selected = archived, onClick = { archived = true }, label = { Text(stringResource(R.string.family_boodschappen_filter_archived)) })
            }
        }
        // The status row exists only while `groceryStatus` is non-null.
        vm.groceryStatus?.let { item { Text(it, color = c.textMuted) } }
        if (shown.isEmpty()) item {
            Text(stringResource(if (archived) R.string.family_boodschappen_empty_archived else R.string.family_boodschappen_empty_active), color = c.textMuted)
        }
        // Keying rows by list id keeps each card tied to its list when a list is archived or
        // deleted and the others shift.
        items(shown, key = { it.id }) { list ->
            Card(Modifier.fillMaxWidth()) { BoodschappenCardContent(list, vm, archiveConfirm, deleteConfirm) }
        }
        item {
            Card(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.family_boodschappen_toggle_title), fontWeight = FontWeight.Bold, color = c.text)
                        Text(
                            stringResource(if (vm.featureFlags.groceryEnabled) R.string.family_boodschappen_toggle_visible else R.string.family_boodschappen_toggle_hidden),
                            color = c.textMuted, fontSize = 13.sp,
                        )
                    }
                    // The switch is controlled by `featureFlags.groceryEnabled`, so it only moves
                    // once the view model updates that flag.
                    Switch(checked = vm.featureFlags.groceryEnabled, onCheckedChange = { vm.toggleGroceryEnabled(it) })
                }
            }
        }
    }
}
