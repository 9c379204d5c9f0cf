/*
 * Shows the support area as three views that swap inside one scrolling column: a ticket list, a
 * form for a new ticket, and one ticket's detail with a reply box. SupportScreen owns the current
 * view, the loaded ticket list, a confirmation banner and a reload counter, and hands the child
 * views callbacks that change them. Each child talks to SupportApi directly, and the list reloads
 * whenever the counter changes. Header back and system back share one handler that returns to the
 * list before leaving the screen.
 */
package com.pritevo.app.support

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.Section
import com.pritevo.app.ui.SettingsHeaderBar
import com.pritevo.app.ui.theme.LocalNareaColors
import kotlinx.coroutines.launch

/**
 * Support screen: a ticket list, a form for new tickets, and a ticket's detail
 * with its support notes and a reply box.
 */
@Composable
fun SupportScreen(api: SupportApi, onBack: () -> Unit) {
    // The view lives here rather than in the children, so switching views replaces the child
    // composable but keeps the list, banner and reload counter.
    var view by remember { mutableStateOf<SupportView>(SupportView.Overview) }
    // Null means no list has arrived yet, which TicketList shows as loading text. A failed reload
    // leaves the last list in place instead of clearing it.
    var tickets by remember { mutableStateOf<List<SupportTicket>?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // Holds the confirmation text from a created ticket. Only the New view sets it, and opening
    // New or a detail clears it, so it shows once on the list after sending.
    var banner by remember { mutableStateOf<String?>(null) }
    // Only its changes matter. Each increment, for example from 0 to 1, restarts the loading
    // effect below. Retry, ticket creation and a sent reply all bump it.
    var reloadKey by remember { mutableStateOf(0) }

    // One step back. From New or Detail it returns to the list, and only from the list does it
    // call onBack. The header arrow and system back both use it.
    val leave: () -> Unit = {
        if (view is SupportView.Overview) onBack() else view = SupportView.Overview
    }

    // System back goes one level up.
    BackHandler(onBack = leave)

    // Runs once on first composition and again for each new reloadKey. It clears the failure flag
    // first so a retry can succeed without the old error still showing.
    LaunchedEffect(reloadKey) {
        loadFailed = false
        // Any exception from list() is caught and turned into the failure flag. Tickets is only
        // overwritten on success.
        runCatching { api.list() }
            .onSuccess { tickets = it }
            .onFailure { loadFailed = true }
    }

    // The header sits outside the scrolling column, so it stays fixed while the content scrolls.
    Column(Modifier.fillMaxSize()) {
        SettingsHeaderBar(stringResource(R.string.support_title), leave)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Binding the view to a local val lets the Detail branch read its id; reading the
            // delegated state property twice could see two values.
            when (val current = view) {
                // Retry only bumps the counter. The effect at the top does the actual load.
                SupportView.Overview -> TicketList(
                    tickets = tickets,
                    loadFailed = loadFailed,
                    banner = banner,
                    onRetry = { reloadKey += 1 },
                    onNew = { banner = null; view = SupportView.New },
                    onOpen = { id -> banner = null; view = SupportView.Detail(id) },
                )
                // On success the banner is set, the view returns to the list and the counter is
                // bumped, so the new ticket is fetched into the list shown next.
                SupportView.New -> NewTicketForm(
                    api = api,
                    onCancel = { view = SupportView.Overview },
                    onCreated = { message ->
                        banner = message
                        view = SupportView.Overview
                        reloadKey += 1
                    },
                )
                is SupportView.Detail -> TicketDetailView(
                    api = api,
                    ticketId = current.id,
                    onReplied = { reloadKey += 1 },
                )
            }
            // Rendered after whichever view is active, so the privacy note appears under the list,
            // the form and the detail alike.
            Text(
                stringResource(R.string.support_privacy_note),
                color = LocalNareaColors.current.textMuted,
                fontSize = 13.sp,
            )
        }
    }
}

// ─── Overview: ticket list ────────────────────────────────────────────────────

@Composable
private fun TicketList(
    tickets: List<SupportTicket>?,
    loadFailed: Boolean,
    banner: String?,
    onRetry: () -> Unit,
    onNew: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // Nothing is drawn while the banner is null.
    if (banner != null) {
        Text(banner, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyLarge)
    }

    Button(
        onClick = onNew,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) { Text(stringResource(R.string.support_new_button), fontSize = 18.sp, fontWeight = FontWeight.Bold) }

    Section(stringResource(R.string.support_list_title)) {
        // Branch order matters. A failure is checked before the null and empty cases, so after a
        // failed reload the retry prompt replaces any older list.
        when {
            loadFailed -> {
                Text(stringResource(R.string.support_load_failed), style = MaterialTheme.typography.bodyLarge)
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier.padding(top = 8.dp),
                ) { Text(stringResource(R.string.support_retry), fontSize = 16.sp) }
            }
            // The null check before isEmpty also smart-casts tickets for the branches after it.
            tickets == null -> Text(stringResource(R.string.support_loading), style = MaterialTheme.typography.bodyLarge)
            tickets.isEmpty() -> Text(stringResource(R.string.support_list_empty), style = MaterialTheme.typography.bodyLarge)
            else -> tickets.forEachIndexed { i, t ->
                if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
                // Each row is clickable and at least 56 dp tall, and opens the detail by the
                // ticket's id.
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clickable { onOpen(t.id) }
                        .padding(vertical = 6.dp),
                ) {
                    Text(t.subject, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Statuses for which needsUser is true get the attention colour, and every
                        // other status uses the primary colour.
                        Text(
                            stringResource(SupportRules.statusLabel(t.status)),
                            color = if (SupportRules.needsUser(t.status)) LocalNareaColors.current.attentionText
                                else MaterialTheme.colorScheme.primary,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                        // The two leading spaces separate this meta text from the status label in
                        // the same row.
                        Text(
                            "  " + stringResource(R.string.support_ticket_meta, t.ref, SupportRules.formatWhen(t.createdAt)),
                            color = LocalNareaColors.current.textMuted, fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

// ─── Overview: new ticket form ────────────────────────────────────────────────

@Composable
private fun NewTicketForm(
    api: SupportApi,
    onCancel: () -> Unit,
    onCreated: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each field keeps its MutableState holder as well as a delegate, because newTicketFormSend is
    // given the holders and reads and writes them from the coroutine. The category starts as
    // "app".
    val categoryState = remember { mutableStateOf("app") }
    var category by categoryState
    val subjectState = remember { mutableStateOf("") }
    var subject by subjectState
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<Int?>(null) }
    var error by errorState
    // Resolved here during composition because stringResource cannot be called from the click
    // handler or the coroutine.
    val sentTemplate = stringResource(R.string.support_sent)

    Section(stringResource(R.string.support_new_button)) {
        Text(
            stringResource(R.string.support_category_label),
            color = LocalNareaColors.current.textMuted, fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // One chip per CATEGORIES entry, each split into a key and a label resource. Selection
            // compares the key with the single category string, so at most one chip shows as
            // selected.
            SupportRules.CATEGORIES.forEach { (key, labelRes) ->
                FilterChip(
                    selected = category == key,
                    onClick = { category = key },
                    label = { Text(stringResource(labelRes), fontSize = 16.sp) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = LocalNareaColors.current.onFill,
                    ),
                )
            }
        }

        // Input past SUBJECT_MAX is cut off as typed. Editing the subject also clears any error so
        // a stale message goes away.
        OutlinedTextField(
            value = subject,
            onValueChange = { subject = it.take(SupportRules.SUBJECT_MAX); error = null },
            label = { Text(stringResource(R.string.support_subject_label)) },
            placeholder = { Text(stringResource(R.string.support_subject_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        // Capped at DESCRIPTION_MAX. Unlike the subject, editing here leaves the error text in
        // place.
        OutlinedTextField(
            value = description,
            onValueChange = { description = it.take(SupportRules.DESCRIPTION_MAX) },
            label = { Text(stringResource(R.string.support_description_label)) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            minLines = 4,
        )
        // The error is a string resource id and is only resolved at display time.
        error?.let {
            Text(stringResource(it), color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 8.dp))
        }

        // Validation runs before anything else, so an invalid subject never reaches the API. Busy
        // disables both send and cancel, which prevents a second submit while one is in flight.
        // The confirmation template gets the new ticket's reference.
        Button(
            onClick = {
                if (!SupportRules.subjectValid(subject)) { error = R.string.support_subject_too_short; return@Button }
                busy = true
                error = null
                scope.launch {
                    // Subject and description are sent trimmed. The length limits above apply to
                    // the untrimmed text. Busy is cleared after both success and failure, so the
                    // form becomes usable again.
                    newTicketFormSend(
                        api, categoryState, subjectState, descriptionState,
                        onCreated, sentTemplate, errorState, busyState,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(top = 12.dp),
            enabled = !busy,
        ) { Text(stringResource(if (busy) R.string.support_sending else R.string.support_send_button), fontSize = 18.sp) }
        // Disabled while busy, so the form cannot be left while a send is in flight.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            enabled = !busy,
        ) { Text(stringResource(R.string.support_cancel), fontSize = 16.sp) }
    }
}

// ─── Detail: one ticket with its support notes + reply box ────────────────────

@Composable
private fun TicketDetailView(
    api: SupportApi,
    ticketId: String,
    onReplied: () -> Unit,
) {
    // These states belong to the detail view. Leaving to the list drops them, and reopening a
    // ticket fetches it again.
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<TicketDetailResponse?>(null) }
    var failed by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableStateOf(0) }
    var reply by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Int?>(null) }

    // Restarts when the ticket id changes or the local counter is bumped, for example after a
    // reply.
    LaunchedEffect(ticketId, reloadKey) {
        failed = false
        runCatching { api.detail(ticketId) }
            .onSuccess { data = it }
            .onFailure { failed = true }
    }

    // Copied to a local val so the branches below can smart-cast it to non-null.
    val d = data
    when {
        // The failure screen appears only when nothing was ever loaded. If a later reload fails,
        // the earlier data stays on screen and no error is shown.
        failed && d == null -> Section(stringResource(R.string.support_title)) {
            Text(stringResource(R.string.support_load_failed), style = MaterialTheme.typography.bodyLarge)
            OutlinedButton(
                onClick = { reloadKey += 1 },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text(stringResource(R.string.support_retry), fontSize = 16.sp) }
        }
        d == null -> Text(stringResource(R.string.support_loading), style = MaterialTheme.typography.bodyLarge)
        else -> {
            Section(d.ticket.subject) {
                Text(
                    stringResource(SupportRules.statusLabel(d.ticket.status)),
                    color = if (SupportRules.needsUser(d.ticket.status)) LocalNareaColors.current.attentionText
                        else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    stringResource(R.string.support_ticket_meta, d.ticket.ref, SupportRules.formatWhen(d.ticket.createdAt)),
                    color = LocalNareaColors.current.textMuted, fontSize = 14.sp,
                )
                // The description heading and body appear only when the description is present and
                // not blank.
                d.ticket.description?.takeIf { it.isNotBlank() }?.let { body ->
                    Text(
                        stringResource(R.string.support_detail_description),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    Text(body, style = MaterialTheme.typography.bodyLarge)
                }
            }

            Section(stringResource(R.string.support_detail_replies)) {
                if (d.replies.isEmpty()) {
                    Text(stringResource(R.string.support_detail_no_replies), style = MaterialTheme.typography.bodyLarge)
                } else {
                    d.replies.forEachIndexed { i, r ->
                        if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
                        // Only a sender of exactly "support" is labelled and coloured as support.
                        // Any other value is shown as the user.
                        val who = if (r.from == "support") stringResource(R.string.support_reply_from_support)
                            else stringResource(R.string.support_reply_from_you)
                        Text(
                            "$who · ${SupportRules.formatWhen(r.at)}",
                            color = if (r.from == "support") MaterialTheme.colorScheme.primary else LocalNareaColors.current.textMuted,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(r.note, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }

            // A closed ticket accepts no more replies.
            if (d.ticket.status != "closed") {
                Section(stringResource(R.string.support_reply_label)) {
                    OutlinedTextField(
                        value = reply,
                        onValueChange = { reply = it.take(SupportRules.REPLY_MAX); error = null },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 3,
                    )
                    error?.let {
                        Text(stringResource(it), color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(top = 8.dp))
                    }
                    // Enabled only when idle and the reply has a non-blank character, so
                    // whitespace alone cannot be sent. Busy is set before launching, which blocks
                    // a second tap.
                    Button(
                        onClick = {
                            busy = true
                            scope.launch {
                                // On success the box is emptied, onReplied bumps the screen's list
                                // counter and the local counter reloads this ticket to show the
                                // new note. On failure the text stays so it can be sent again.
                                runCatching { api.reply(ticketId, reply.trim()) }
                                    .onSuccess { reply = ""; onReplied(); reloadKey += 1 }
                                    .onFailure { error = R.string.support_send_failed }
                                // Cleared after both outcomes, so the button becomes usable again.
                                busy = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(top = 10.dp),
                        enabled = !busy && reply.isNotBlank(),
                    ) {
                        // While busy the label switches to the sending text.
                        Text(stringResource(if (busy) R.string.support_sending else R.string.support_reply_send), fontSize = 18.sp)
                    }
                }
            }
        }
    }
}
