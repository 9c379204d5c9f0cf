/*
 * Renders a screen that lists remembered items in grouped sections, with dialogs to add an item
 * and to confirm a deletion, all driven by a view model. On first composition it asks the view
 * model to load. On every recomposition it reads vm.state, vm.loading, vm.busy and vm.error to
 * choose between a progress bar, error text, an empty notice and a lazy list. Three pieces of
 * local state steer the dialogs and the status line: showAdd, pendingDelete and message. Add and
 * delete run in a composition-bound coroutine scope and write their outcome, a string resource id,
 * back into message.
 */
package com.pritevo.app.family.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.ui.Card
import com.pritevo.app.family.ui.theme.BrandChip
import com.pritevo.app.memory.RelationCategory
import com.pritevo.app.ui.DeleteOvalButton
import com.pritevo.app.ui.theme.LocalNareaColors
import kotlinx.coroutines.launch

/**
 * Family view of what Nárea remembers: relations grouped by category, care facts,
 * dates and the short things. Family can add items and remove deletable ones.
 */
@Composable
fun FamilyMemoryScreen(
    vm: FamilyMemoryViewModel,
    onBack: () -> Unit,
    hostName: String? = null,
) {
    // LaunchedEffect keyed on Unit runs load once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // The sections, counts and the delete dialog's relation check all read from this one state
    // object.
    val s = vm.state
    val colors = LocalNareaColors.current
    val scope = rememberCoroutineScope()
    // These are plain remember values, so they are lost if the composition is recreated. showAdd
    // shows the add dialog, and a non-null pendingDelete shows the confirm dialog.
    var showAdd by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<MemoryItem?>(null) }
    // Holds a string resource id for the last add or delete outcome; null hides the status line.
    var message by remember { mutableStateOf<Int?>(null) }

    if (showAdd) {
        // Family can jot something down from here too.
        AddMemoryDialog(
            busy = vm.busy,
            onDismiss = { showAdd = false },
            onSave = { kind, text, name, relation, day, month ->
                scope.launch {
                    // The dialog closes only on success. On failure it stays open with the typed
                    // values intact, and the error message is set underneath it.
                    // Null is success; otherwise the view model names what went wrong.
                    val failed = vm.add(kind, text, name, relation, day, month)
                    // Only on success is the done message set and the dialog closed. The typed
                    // values are dropped with the dialog because its field state lives inside it.
                    if (failed == null) {
                        message = R.string.memory_familyapp_add_done
                        showAdd = false
                    } else message = failed
                }
            },
        )
    }

    // Any button here clears pendingDelete, which removes the dialog on the next recomposition.
    // The body shows the formatted relation line for items found in s.relations and the plain
    // summary for every other item.
    pendingDelete?.let { clue ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    val id = clue.id
                    pendingDelete = null
                    if (id != null) {
                        // pendingDelete is already cleared, so the dialog closes before the delete
                        // finishes. A null result means success and becomes the done message; a
                        // non-null result is an error id shown as it is.
                        scope.launch {
                            message = vm.delete(id) ?: R.string.memory_familyapp_delete_done
                        }
                    }
                }) { Text(stringResource(R.string.memory_familyapp_delete_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text(stringResource(R.string.memory_cancel))
                }
            },
            title = { Text(stringResource(R.string.memory_familyapp_delete_title)) },
            text = {
                val text = if (clue in s.relations) displayText(clue) else clue.summary
                Text(stringResource(R.string.memory_familyapp_delete_text, text))
            },
        )
    }

    // Stacks, from top to bottom: the bar with back, title and add button, then the optional host
    // name, progress bar, error, status message, and finally the list or the empty notice.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.background)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
            // The weight makes the title take the space between the back button and the add
            // button, which pins the add button to the right edge.
            Text(
                stringResource(R.string.memory_familyapp_title),
                modifier = Modifier
                    .padding(start = 8.dp)
                    .weight(1f),
                color = colors.text,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Clears any earlier outcome text before opening, so a stale done or error line does
            // not sit under the new dialog.
            Button(
                onClick = {
                    message = null
                    showAdd = true
                },
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
            ) {
                Text("+ " + stringResource(R.string.memory_familyapp_add_button))
            }
        }

        // Shown only when a host name is given and has at least one non-blank character.
        if (!hostName.isNullOrBlank()) {
            Text(
                hostName,
                modifier = Modifier.padding(horizontal = 20.dp),
                color = colors.textMuted,
                style = MaterialTheme.typography.titleSmall
            )
        }
        // busy covers add or delete calls in flight, so the bar also shows while a dialog is
        // saving, not only during the first load.
        if (vm.loading || vm.busy) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        // The error is a string resource id and is resolved at display time.
        vm.error?.let {
            Text(stringResource(it), modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error)
        }
        message?.let {
            Text(
                stringResource(it),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = colors.primary,
            )
        }

        // The empty notice needs all three conditions. While loading, or when an error is set, an
        // empty state still takes the list branch, which then renders no items under the progress
        // bar or error text.
        if (s.isEmpty && !vm.loading && vm.error == null) {
            // Calm empty state.
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.memory_familyapp_empty_state),
                    color = colors.textMuted
                )
            }
        } else {
            // Groups appear in a fixed order: pending, short-term, then long-term relations and
            // care facts, dates and about, and finally the hidden counts. Each group is emitted
            // only when its list is non-empty.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (s.pending.isNotEmpty()) {
                    item { GroupHeader(R.string.memory_familyapp_pending_heading, null) }
                    // A pending entry is copied into a temporary MemoryItem built from personName,
                    // relation and text (null text becomes empty) only to reuse displayText. It
                    // gets no secondary line and no delete callback, so pending entries cannot be
                    // deleted here.
                    items(s.pending.size) { i -> MemoryRow(displayText(s.pending[i].let { MemoryItem(it.personName, it.relation, it.text.orEmpty()) }), null, null) }
                }
                if (s.shortRecent.isNotEmpty()) {
                    item { GroupHeader(R.string.memory_familyapp_short_heading, null) }
                    item { SectionHeader(stringResource(R.string.memory_familyapp_salientpoints)) }
                    items(s.shortRecent.size) { i ->
                        val clue = s.shortRecent[i]
                        // The delete lambda is built only when the item has an id. An item without
                        // an id gets null, and MemoryRow then shows no delete button. The confirm
                        // dialog reads the id again from clue.
                        MemoryRow(displayText(clue), clue.summary,
                            clue.id?.let { id -> { pendingDelete = clue } })
                    }
                }
                // The long-term part: relations, care facts, dates and things about the resident.
                val hasLongTerm = s.relations.isNotEmpty() || s.familyFacts.isNotEmpty() ||
                    s.dates.isNotEmpty() || s.about.isNotEmpty()
                // The long-term heading appears if any one of the four long-term lists has items,
                // even when only dates or about are filled.
                if (hasLongTerm) item { GroupHeader(R.string.memory_familyapp_longterm_heading, null) }
                // The relations heading is shown when either list has items. With care facts but
                // no relations, it still appears above the care-facts block.
                if (s.relations.isNotEmpty() || s.familyFacts.isNotEmpty()) {
                    item { SectionHeader(stringResource(R.string.memory_familyapp_relations_heading)) }
                    // Categories are walked in the enum's declaration order, so that order decides
                    // the order of the sub-groups on screen. Each category whose filtered group is
                    // empty adds neither a label nor rows.
                    for (cat in RelationCategory.entries) {
                        // The filter runs once per category each time this list content is
                        // rebuilt, so the cost grows with the category count times the relation
                        // count.
                        val group = s.relations.filter { it.category == cat }
                        if (group.isEmpty()) continue
                        item {
                            Text(
                                categoryLabel(cat), modifier = Modifier.padding(top = 4.dp),
                                color = colors.textMuted, fontSize = 14.sp,
                            )
                        }
                        items(group.size) { i ->
                            val clue = group[i]
                            MemoryRow(displayText(clue), clue.summary,
                                clue.id?.let { id -> { pendingDelete = clue } })
                        }
                    }
                    // Care facts have no category of their own; they share one block.
                    if (s.familyFacts.isNotEmpty()) {
                        // Care-fact rows use the item summary as their secondary line and keep the
                        // same id-gated delete as relations.
                        item { SectionHeader(stringResource(R.string.memory_familyapp_family_heading)) }
                        items(s.familyFacts.size) { i ->
                            val clue = s.familyFacts[i]
                            MemoryRow(displayText(clue), clue.summary,
                                clue.id?.let { id -> { pendingDelete = clue } })
                        }
                    }
                }
                if (s.dates.isNotEmpty()) {
                    item { SectionHeader(stringResource(R.string.memory_familyapp_dates_heading)) }
                    items(s.dates.size) { i ->
                        val clue = s.dates[i]
                        // Dates show a fixed from-family label as their secondary line instead of
                        // the item summary.
                        MemoryRow(displayText(clue), stringResource(R.string.memory_familyapp_from_family_label),
                            clue.id?.let { id -> { pendingDelete = clue } })
                    }
                }
                if (s.about.isNotEmpty()) {
                    item { SectionHeader(stringResource(R.string.memory_familyapp_about_heading)) }
                    items(s.about.size) { i ->
                        val clue = s.about[i]
                        // The about rows follow the dates pattern: a fixed from-family label and a
                        // delete button only when an id is present.
                        MemoryRow(displayText(clue), stringResource(R.string.memory_familyapp_from_family_label),
                            clue.id?.let { id -> { pendingDelete = clue } })
                    }
                }
                // Only a count of hidden health items is shown; the items themselves are never
                // listed on this screen.
                if (s.healthHidden > 0) {
                    item {
                        Text(
                            stringResource(R.string.memory_familyapp_health_hidden, s.healthHidden),
                            modifier = Modifier.padding(top = 8.dp),
                            color = colors.textMuted
                        )
                    }
                }
                // The general hidden count is likewise a single line of text, shown only when it
                // is above zero.
                if (s.hiddenCount > 0) {
                    item {
                        Text(
                            stringResource(R.string.memory_familyapp_hidden_count, s.hiddenCount),
                            modifier = Modifier.padding(top = 8.dp),
                            color = colors.textMuted
                        )
                    }
                }
            }
        }
    }
}

/**
 * This must be composable because stringResource needs a composition. It passes the localized
 * format string to relationLine, which builds the line.
 */
@Composable
private fun displayText(item: MemoryItem): String = relationLine(
    item,
    stringResource(R.string.memory_familyapp_relation_format)
)

@Composable
internal fun GroupHeader(titleRes: Int, noteRes: Int?) {
    val colors = LocalNareaColors.current
    Column(modifier = Modifier.padding(top = 12.dp)) {
        Text(stringResource(titleRes), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        if (noteRes != null) {
            Text(
                stringResource(noteRes),
                color = colors.textMuted, fontSize = 13.sp
            )
        }
    }
}

/** Line naming who added this item, or null when unknown. */
@Composable
private fun addedByLine(item: MemoryItem): String? {
    // The elvis return exits before any string lookup when addedBy is null.
    val by = item.addedBy ?: return null
    return stringResource(R.string.memory_familyapp_added_by, by)
}

@Composable
private fun categoryLabel(cat: RelationCategory): String = when (cat) {
    RelationCategory.KIND -> stringResource(R.string.memory_relation_category_kind)
    RelationCategory.KLEINKIND -> stringResource(R.string.memory_relation_category_kleinkind)
    RelationCategory.PARTNER -> stringResource(R.string.memory_relation_category_partner)
    RelationCategory.FAMILIE -> stringResource(R.string.memory_relation_category_familie)
    RelationCategory.VRIEND_KENNIS -> stringResource(R.string.memory_relation_category_vriend_kennis)
    RelationCategory.ZORGMEDEWERKER_MANTELZORGER ->
        stringResource(R.string.memory_relation_category_zorgmedewerker_mantelzorger)
    RelationCategory.OVERIG -> stringResource(R.string.memory_relation_category_overig)
}

@Composable
internal fun SectionHeader(title: String) {
    Text(title, modifier = Modifier.padding(top = 8.dp),
        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun MemoryRow(text: String, secondary: String?, onDelete: (() -> Unit)?) {
    val colors = LocalNareaColors.current
    // The card tint is the primary colour at 8% alpha. The weighted text column fills the row so
    // the delete button, when present, stays at the right end.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = colors.primary.copy(alpha = 0.08f)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier
                .weight(1f)
                .padding(vertical = 6.dp)) {
                Text(text)
                // The secondary line is skipped entirely when null; pending rows use this to show
                // text only.
                if (secondary != null) {
                    Text(
                        secondary, color = colors.textMuted,
                        fontSize = 13.sp
                    )
                }
            }
            // No callback means no button. This is how items without an id, and pending items,
            // become non-deletable.
            if (onDelete != null) {
                DeleteOvalButton(
                    onDelete,
                    stringResource(R.string.memory_familyapp_delete_button),
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddMemoryDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (kind: AddKind, text: String, name: String, relationType: String,
             day: Int?, month: Int?) -> Unit,
) {
    // All field values live inside the dialog and vanish when it leaves composition. text is
    // shared by the date and free-text kinds, so switching kind keeps what was typed. For example,
    // text typed under a date stays when the kind is changed to event.
    var kind by remember { mutableStateOf(AddKind.RELATION) }
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var relation by remember { mutableStateOf("") }
    var day by remember { mutableStateOf("") }
    var month by remember { mutableStateOf("") }
    val colors = LocalNareaColors.current
    // Save hands over every field whatever the kind, and empty day or month strings become null
    // through toIntOrNull. The button is disabled while busy, which blocks a second save during a
    // pending add.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSave(kind, text, name, relation, day.toIntOrNull(), month.toIntOrNull()) },
                enabled = !busy,
            ) { Text(stringResource(R.string.memory_familyapp_add_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.memory_cancel)) } },
        title = { Text(stringResource(R.string.memory_familyapp_add_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Kind picker: one chip per kind.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The four chips are listed in this order. Tapping one only changes kind; the
                    // typed values are kept.
                    for ((item, labelRes) in listOf(
                        AddKind.RELATION to R.string.memory_familyapp_kind_relation,
                        AddKind.DATE to R.string.memory_familyapp_kind_date,
                        AddKind.PREFERENCE to R.string.memory_familyapp_kind_trait,
                        AddKind.EVENT to R.string.memory_familyapp_kind_event,
                    )) {
                        val selected = kind == item
                        FilterChip(
                            selected = selected,
                            onClick = { kind = item },
                            label = { Text(stringResource(labelRes)) },
                            colors = BrandChip.colors(),
                            border = BrandChip.border(selected),
                        )
                    }
                }
                when (kind) {
                    AddKind.RELATION -> {
                        // Name input is capped at 60 characters on every keystroke, and a longer
                        // paste is truncated rather than refused.
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it.take(60) },
                            label = { Text(stringResource(R.string.memory_familyapp_field_name)) },
                            singleLine = true,
                        )
                        // The relation text is capped at 40 characters in the same way.
                        OutlinedTextField(
                            value = relation,
                            onValueChange = { relation = it.take(40) },
                            label = { Text(stringResource(R.string.memory_familyapp_field_relation)) },
                            singleLine = true,
                        )
                    }
                    AddKind.DATE -> {
                        // The date description is capped at 300 characters, the same limit as the
                        // free-text field.
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it.take(300) },
                            label = { Text(stringResource(R.string.memory_familyapp_field_what)) },
                            singleLine = true,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Non-digits are dropped before the two-character cap. For example,
                            // "1a23" becomes "123" and then "12". There is no range check here, so
                            // "45" reaches onSave as 45.
                            OutlinedTextField(
                                value = day,
                                onValueChange = { day = it.filter { c -> c.isDigit() }.take(2) },
                                modifier = Modifier.weight(1f),
                                label = { Text(stringResource(R.string.memory_familyapp_field_day)) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                            )
                            // Month gets the same digit filter and two-character cap; values such
                            // as 0 or 13 pass through unchanged.
                            OutlinedTextField(
                                value = month,
                                onValueChange = { month = it.filter { c -> c.isDigit() }.take(2) },
                                modifier = Modifier.weight(1f),
                                label = { Text(stringResource(R.string.memory_familyapp_field_month)) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                            )
                        }
                    }
                    else -> {
                        // The else branch covers preference, event and any other kind. It gives a
                        // multi-line field using the same 300-character cap and the same shared
                        // text.
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it.take(300) },
                            label = { Text(stringResource(R.string.memory_familyapp_field_write)) },
                            minLines = 2,
                        )
                    }
                }
                // The hint sits below the fields for every kind, because it is outside the when.
                Text(
                    stringResource(R.string.memory_familyapp_add_hint),
                    color = colors.textMuted,
                    fontSize = 13.sp,
                )
            }
        },
    )
}
