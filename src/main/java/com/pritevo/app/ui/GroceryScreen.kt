/*
 * Shows the grocery list held by GroceryViewModel and turns every tap into a call on it. The only
 * local state is the text of the two input fields. The list, the status text, the dialog flags and
 * the send state all come from the view model, so each dialog appears or closes when the view
 * model changes its value. Sending goes from the member picker to the Sending, Sent or Failed
 * dialog that sendState drives, and retry calls sendToMember again. Spoken output goes through
 * speak, both for the first opening and for a failed send.
 */
package com.pritevo.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import com.pritevo.app.grocery.GroceryViewModel
import com.pritevo.app.grocery.GroceryViewModel.SendState
import com.pritevo.app.grocery.displayLabel
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * The grocery list: add an item with its quantity, remove one, delete the list, and send it to a
 * member of the family. Its first opening is read aloud through [speak].
 */
@Composable
internal fun GroceryScreen(grocery: GroceryViewModel, speak: (String) -> Unit) {
    val labels = MainLabels
    val nc = LocalNareaColors.current
    val context = LocalContext.current
    // Back closes the whole grocery screen through the view model, the same as the close button.
    BackHandler { grocery.closeGroceryDialog() }
    // Keyed on the text, so the effect runs again whenever the view model supplies a new value.
    // Text that is not null is spoken, and the view model is then told it was spoken.
    LaunchedEffect(grocery.firstOpenTtsText) {
        grocery.firstOpenTtsText?.let {
            speak(it)
            grocery.onFirstOpenTtsDone()
        }
    }
    // The fields use remember, not rememberSaveable, so typed text is lost if the activity is
    // recreated.
    var item by remember { mutableStateOf("") }
    var quantity by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { labels.groceryTitle() }
            // The delete button shows only while a list exists.
            if (grocery.activeList != null) {
                DeleteOvalButton(
                    onClick = { grocery.requestDeleteList() },
                    contentDescription = stringResource(R.string.grocery_delete_desc),
                )
            }
            SeniorIconButton(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = stringResource(R.string.grocery_close_desc),
                onClick = { grocery.closeGroceryDialog() },
                tint = nc.primary,
                background = nc.card,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        OutlinedTextField(
            value = item,
            onValueChange = { item = it },
            placeholder = labels.groceryItemPlaceholder,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = quantity,
            onValueChange = { quantity = it },
            label = { Text(stringResource(R.string.grocery_quantity_label)) },
            placeholder = labels.groceryQuantityPlaceholder,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Both fields are trimmed before the item is added, and then cleared. The button is
        // enabled only for an item that is not blank, while the quantity may be empty. For
        // example, " milk " and " 2 " give addItem("milk", "2"), and "milk" with no quantity gives
        // addItem("milk", "").
        Button(
            onClick = {
                grocery.addItem(item.trim(), quantity.trim())
                item = ""
                quantity = ""
            },
            enabled = item.isNotBlank(),
            modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
            content = labels.groceryAddLabel,
        )
        // When set, the status message shows above the list in the secure colour.
        grocery.statusMessage?.let { Text(it, color = nc.secure, style = MaterialTheme.typography.bodyLarge) }
        // With no items, the empty-list text shows above the LazyColumn, which then renders
        // nothing.
        if (grocery.items.isEmpty()) {
            Text(stringResource(R.string.grocery_empty_text), color = nc.textMuted, style = MaterialTheme.typography.bodyLarge)
        }
        // weight(1f) gives the list only the height left over, so the send button stays below it
        // on screen.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by item id, so when one row is removed the other rows keep their
            // state with the right items.
            items(grocery.items, key = { it.id }) { entry ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(entry.displayLabel(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        DeleteOvalButton(
                            onClick = { grocery.removeItem(entry.id) },
                            contentDescription = stringResource(R.string.grocery_remove_item_desc, entry.name),
                        )
                    }
                }
            }
        }
        // The send-to-family button appears only when the list has at least one item.
        if (grocery.items.isNotEmpty()) {
            OutlinedButton(
                onClick = { grocery.requestSendToFamily() },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                content = labels.grocerySendToFamilyLabel,
            )
        }
    }

    // Both confirm and dismiss go back to the view model, which decides whether this dialog shows.
    if (grocery.showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { grocery.dismissDeleteConfirm() },
            title = labels.groceryDeleteTitle,
            text = labels.groceryDeleteBody,
            confirmButton = { TextButton(onClick = { grocery.confirmDeleteList() }, content = labels.groceryDeleteConfirmLabel) },
            dismissButton = { TextButton(onClick = { grocery.dismissDeleteConfirm() }, content = labels.groceryDeleteCancelLabel) },
        )
    }
    if (grocery.showFamilyPicker) {
        // Members are copied into Recipient values for display. A member with a relationship is
        // shown with it formatted next to the name; otherwise only the name is shown.
        val recipients = grocery.familyMembers.map { Recipient(it.id, it.name, it.relationship) }
        AlertDialog(
            onDismissRequest = { grocery.dismissFamilyPicker() },
            title = { Text(stringResource(R.string.grocery_send_to_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each member is its own button and sends straight away, so the dialog's
                    // confirm slot is left empty.
                    recipients.forEach { r ->
                        Button(
                            onClick = { grocery.sendToMember(r.id, r.name) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        ) {
                            Text(
                                r.relationship?.let { stringResource(R.string.main_grocery_member_with_relationship, r.name, it) }
                                    ?: r.name,
                            )
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { grocery.dismissFamilyPicker() }, content = labels.grocerySendCancelLabel) },
        )
    }
    // Binding to a local lets the smart cast give each branch its memberName and memberId. The
    // Sending dialog ignores dismiss requests and has no buttons, so it stays until sendState
    // changes.
    when (val send = grocery.sendState) {
        SendState.Idle -> Unit
        is SendState.Sending -> AlertDialog(
            onDismissRequest = {},
            text = { Text(stringResource(R.string.grocery_send_sending, send.memberName), style = MaterialTheme.typography.bodyLarge) },
            confirmButton = {},
        )
        is SendState.Sent -> AlertDialog(
            onDismissRequest = { grocery.dismissSendState() },
            title = { Text(stringResource(R.string.grocery_send_success_title)) },
            text = { Text(stringResource(R.string.grocery_send_success_text, send.memberName), style = MaterialTheme.typography.bodyLarge) },
            confirmButton = { Button(onClick = { grocery.dismissSendState() }, content = labels.groceryOkLabel) },
        )
        is SendState.Failed -> {
            // stringResource is composable and cannot run inside the effect's coroutine, so the
            // spoken text is looked up here first.
            val spoken = stringResource(R.string.grocery_send_failed_spoken, send.memberName)
            // Keyed on the Failed value, so the failure is spoken when it first appears and not
            // again on every recomposition.
            LaunchedEffect(send) { speak(spoken) }
            // Retry resends to the same member, using the id and name stored in the failure.
            AlertDialog(
                onDismissRequest = { grocery.dismissSendState() },
                title = { Text(stringResource(R.string.grocery_send_failed_title)) },
                text = { Text(stringResource(R.string.grocery_send_failed_text, send.memberName), style = MaterialTheme.typography.bodyLarge) },
                confirmButton = {
                    Button(onClick = { grocery.sendToMember(send.memberId, send.memberName) }, content = labels.grocerySendRetryLabel)
                },
                dismissButton = { TextButton(onClick = { grocery.dismissSendState() }, content = labels.grocerySendCancelLabel) },
            )
        }
    }
    // This flag is separate from SendState.Sent and has its own title, text and dismiss call.
    if (grocery.showSentConfirm) {
        AlertDialog(
            onDismissRequest = { grocery.dismissSentConfirm() },
            title = { Text(stringResource(R.string.grocery_sent_title)) },
            text = { Text(stringResource(R.string.grocery_sent_text), style = MaterialTheme.typography.bodyLarge) },
            confirmButton = { Button(onClick = { grocery.dismissSentConfirm() }, content = labels.groceryOkLabel) },
        )
    }
}
