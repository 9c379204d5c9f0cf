/*
 * Renders the memory review page in Compose: a fixed header bar above a scrolling column, with
 * everything drawn from an externally supplied MemoryReviewState and every user action reported
 * through callbacks. MemoryReviewContent lays out a short-term group (recent items and
 * commitments) and a long-term group (suggestions to confirm, relations with family facts, dates,
 * facts about the user). Each section draws nothing when its list is empty. Deleting a memory and
 * cancelling a commitment take two steps: the row button only stores the target in remembered
 * local state, which opens an AlertDialog, and the callback runs only from that dialog's confirm
 * button. The privacy reassurance is passed to onSpeak once each time the content enters
 * composition, and is also shown as text above the retrieval switch.
 */
package com.pritevo.app.memory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pritevo.app.R
import com.pritevo.app.ui.DeleteOvalButton
import com.pritevo.app.ui.Section
import com.pritevo.app.ui.SettingsHeaderBar
import com.pritevo.app.ui.theme.LocalNareaColors

/** Minimale hoogte van raakvlakken. */
private val MinTapTarget = 48.dp

/** Groot, opvallend lettertype voor de bevestig-/afwijs-acties. */
internal val ActionFontSize = 16.sp

/** Gedempte tekstkleur uit het Narea-thema. */
private val Muted: Color
    /**
     * A composable getter reads the composition local on every access, so this value follows the
     * current theme and can only be read inside composable code.
     */
    @Composable get() = LocalNareaColors.current.textMuted

/**
 * De Geheugen-pagina: kopbalk met terugknop en daaronder de zes groepen, in vaste volgorde. Puur en
 * stateless; de [MemoryReviewState] komt van buiten. Elke groep toont alleen iets als ze niet leeg is.
 *
 * - *Wat onthoud Nea kort?* — kort-recent, met data van wanneer.
 * - *Plannen en herinneringen* — toegezegde afspraken, elk met een eigen afbreek-knop.
 * - *Bevestigen* — voorstellen die (nog) niet opgeslagen zijn.
 * - *van familie* — relaties, gegroepeerd op categorie; losse familiefeiten erin.
 * - *Belangrijke data* — vaste data (verjaardag, geboortedatum).
 * - *Wat Nea over mij weet* — blijvend.
 *
 * De geruststelling wordt **hardop** voorgelezen zodra het scherm open is, elke keer opnieuw; het
 * veld [onSpeak] doet dit.
 */
@Composable
fun MemoryReviewScreen(
    state: MemoryReviewState,
    onBack: () -> Unit,
    onDelete: (String) -> Unit,
    onCancelCommitment: (String) -> Unit,
    onConfirmNew: (String) -> Unit,
    onRejectNew: (String) -> Unit,
    onToggleMemory: (Boolean) -> Unit,
    onSpeak: (String) -> Unit = {},
) {
    // The outer column does not scroll, so the header bar stays in place while only the inner
    // column moves.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsHeaderBar(stringResource(R.string.memory_screen_title), onBack)
        // Only this inner column scrolls. spacedBy(14.dp) puts the gap between the direct children
        // that MemoryReviewContent emits, and a section that returns early emits nothing, so it
        // adds no gap.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MemoryReviewContent(
                state = state,
                onDelete = onDelete,
                onCancelCommitment = onCancelCommitment,
                onConfirmNew = onConfirmNew,
                onRejectNew = onRejectNew,
                onToggleMemory = onToggleMemory,
                onSpeak = onSpeak,
            )
        }
    }
}

/**
 * De *inhoud* van de Geheugen-pagina (de zes groepen, geruststelling en aan/uit-knop), zonder kopbalk.
 * De geruststelling wordt hier bij elke openstelling voorgelezen via het veld [onSpeak].
 */
@Composable
fun MemoryReviewContent(
    state: MemoryReviewState,
    onDelete: (String) -> Unit,
    onCancelCommitment: (String) -> Unit,
    onConfirmNew: (String) -> Unit,
    onRejectNew: (String) -> Unit,
    onToggleMemory: (Boolean) -> Unit,
    onSpeak: (String) -> Unit = {},
) {
    // Geruststelling hardop voorgelezen zodra het scherm opengaat, bij elke openstelling opnieuw.
    val reassurance = stringResource(R.string.memory_privacy_reassurance)
    // Keyed on Unit, the effect runs once when this content enters composition and is not
    // restarted by recomposition. Leaving the screen and opening it again runs it again, with the
    // reassurance text resolved at that composition.
    LaunchedEffect(Unit) { onSpeak(reassurance) }

    // Covers all seven content lists, including pending suggestions. It only decides whether the
    // empty-state text appears near the end; the reassurance and the switch are drawn either way.
    val isEmpty =
        state.shortRecent.isEmpty() &&
            state.commitments.isEmpty() &&
            state.toConfirm.isEmpty() &&
            state.relations.isEmpty() &&
            state.familyFacts.isEmpty() &&
            state.dates.isEmpty() &&
            state.about.isEmpty()

    // Welk geheugen nu wacht op verwijderen (null = geen bevestigdialoog). Zo blijkt voor de
    // verwijdering wat er precies verdwijnt — niet blind tikken.
    var pendingDelete by remember { mutableStateOf<CanonicalMemory?>(null) }
    // Copying into a local val allows the non-null smart cast. The confirm lambda also keeps this
    // same memory after pendingDelete is cleared, so onDelete still receives its id.
    val toDelete = pendingDelete
    if (toDelete != null) {
        // The dialog names the memory by its summary. Confirm calls onDelete with the id and then
        // closes the dialog; dismiss or tapping outside only closes it, with no callback.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(toDelete.id)
                    pendingDelete = null
                }) { Text(stringResource(R.string.memory_delete_dialog_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.memory_delete_dialog_dismiss)) }
            },
            title = { Text(stringResource(R.string.memory_delete_dialog_title)) },
            text = { Text(stringResource(R.string.memory_delete_dialog_text, toDelete.summary)) },
        )
    }
    // Zelfde bevestigdialoog voor één toegezegde afspraak.
    var pendingCancelCommitment by remember { mutableStateOf<CommitmentEntry?>(null) }
    // Same local-copy pattern as for pendingDelete, so the confirm lambda still holds the
    // commitment after the state is reset.
    val toCancelCommitment = pendingCancelCommitment
    if (toCancelCommitment != null) {
        // Shows the commitment's description. onCancelCommitment is called with its id only from
        // the confirm button.
        AlertDialog(
            onDismissRequest = { pendingCancelCommitment = null },
            confirmButton = {
                TextButton(onClick = {
                    onCancelCommitment(toCancelCommitment.id)
                    pendingCancelCommitment = null
                }) { Text(stringResource(R.string.memory_cancel_commitment_dialog_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingCancelCommitment = null }) {
                    Text(stringResource(R.string.memory_cancel_commitment_dialog_dismiss))
                }
            },
            title = { Text(stringResource(R.string.memory_cancel_commitment_dialog_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.memory_cancel_commitment_dialog_text,
                        toCancelCommitment.description,
                    ),
                )
            },
        )
    }

    // Kop voor het korte geheugen, alleen als er kort-recente herinneringen of afspraken zijn.
    if (state.shortRecent.isNotEmpty() || state.commitments.isNotEmpty()) {
        // The short-term header appears when either list has items. The recent section and the
        // commitments section below it each still decide for themselves whether to render.
        GroupHeader(
            titleRes = R.string.memory_short_header,
            noteRes = R.string.memory_short_note,
        )
    }
    // Resolved here because memorySection takes a plain String title rather than a resource id.
    val recentTitle = stringResource(R.string.memory_recent_upcoming_section_title)
    // map is inline, so calling stringResource inside its lambda is allowed here. Each recent item
    // becomes a row with its summary and a caption built from savedAtText through the
    // memory_saved_on format string.
    memorySection(
        title = recentTitle,
        items = state.shortRecent.map { MemoryRowItem(it.memory, it.memory.summary, stringResource(R.string.memory_saved_on, it.savedAtText)) },
        onRequestDelete = { pendingDelete = it },
    )
    // Toegezegde afspraken staan onder dezelfde header, met een eigen afbreek-knop per rij.
    commitmentsSection(
        commitments = state.commitments,
        onRequestCancel = { pendingCancelCommitment = it },
    )

    // Mirrors isEmpty for the five long-term lists. For example, with only dates filled, hasLong
    // is true and the long-term header is shown above just the dates section.
    val hasLong =
        state.toConfirm.isNotEmpty() ||
            state.relations.isNotEmpty() ||
            state.familyFacts.isNotEmpty() ||
            state.dates.isNotEmpty() ||
            state.about.isNotEmpty()
    if (hasLong) {
        // noteRes is null, so GroupHeader draws only the title here, unlike the short-term header.
        GroupHeader(
            titleRes = R.string.memory_long_header,
            noteRes = null,
        )
    }

    // Bevestigen: nog niet opgeslagen — bevestig of wijs af.
    if (state.toConfirm.isNotEmpty()) {
        // Suggestions get no delete dialog; confirming or rejecting calls the callback at once.
        Section(stringResource(R.string.memory_to_confirm_section_title)) {
            // A divider goes before every item except the first, so three suggestions get two
            // dividers. The same pattern is used in every list on this page.
            state.toConfirm.forEachIndexed { index, suggestion ->
                val candidate = suggestion.candidate
                if (index > 0) HorizontalDividerLight()
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                    Text(suggestion.text, style = MaterialTheme.typography.bodyLarge)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Reject is outlined in the theme's error color. Both buttons pass
                        // candidate.id, not the suggestion object, and both have at least
                        // MinTapTarget height.
                        OutlinedButton(
                            onClick = { onRejectNew(candidate.id) },
                            modifier = Modifier.heightIn(min = MinTapTarget),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.error,
                            ),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.error),
                        ) { Text(stringResource(R.string.memory_reject_button), fontSize = ActionFontSize) }
                        // A fixed 16.dp gap keeps the two end-aligned buttons from touching.
                        Spacer(Modifier.width(16.dp))
                        Button(
                            onClick = { onConfirmNew(candidate.id) },
                            modifier = Modifier.heightIn(min = MinTapTarget),
                        ) { Text(stringResource(R.string.memory_confirm_button), fontSize = ActionFontSize) }
                    }
                }
            }
        }
    }

    // Relaties gegroepeerd op categorie, met de losse familiefeiten in dezelfde groep.
    val relationsTitle = stringResource(R.string.memory_from_family_label)
    // relationsTitle is not used by this section, which takes its own title. It serves below as
    // the caption for dates and about-items marked fromFamily.
    groupedRelationsSection(
        relations = state.relations,
        familyFacts = state.familyFacts,
        onRequestDelete = { pendingDelete = it },
    )

    // Belangrijke data, met de datum vooraan.
    val datesTitle = stringResource(R.string.memory_important_dates_section_title)
    memorySection(
        title = datesTitle,
        items = state.dates.map {
            // A blank dayMonthText leaves only the summary. Otherwise the date comes first:
            // dayMonthText "3 mei" and summary "verjaardag" give "3 mei — verjaardag".
            val text = if (it.dayMonthText.isBlank()) it.memory.summary else "${it.dayMonthText} — ${it.memory.summary}"
            // The caption is the family label only for entries marked fromFamily; other dates get
            // no caption line.
            MemoryRowItem(it.memory, text, if (it.fromFamily) relationsTitle else null)
        },
        onRequestDelete = { pendingDelete = it },
    )

    // "Wat Nea over mij weet".
    val aboutTitle = stringResource(R.string.memory_about_me_section_title)
    // Same row building as for dates, but without a date prefix: summary as title, and the family
    // label as caption when fromFamily is set.
    memorySection(
        title = aboutTitle,
        items = state.about.map { MemoryRowItem(it.memory, it.memory.summary, if (it.fromFamily) relationsTitle else null) },
        onRequestDelete = { pendingDelete = it },
    )

    // Shown only when all seven lists are empty, in addition to the reassurance and settings that
    // always follow.
    if (isEmpty) {
        Text(
            text = stringResource(R.string.memory_empty_state_text),
            modifier = Modifier.padding(top = 8.dp),
            color = Muted,
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    // Geruststelling onderaan, boven het aan/uit-knopje.
    Text(
        text = reassurance,
        modifier = Modifier.padding(top = 8.dp),
        color = Muted,
        style = MaterialTheme.typography.bodyLarge,
    )

    // The settings section has no empty check, so the retrieval switch is always available, even
    // with no memories.
    Section(stringResource(R.string.memory_settings_section_title)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = stringResource(R.string.memory_toggle_label),
                modifier = Modifier.weight(1f).padding(end = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The switch is controlled. Toggling only calls onToggleMemory, and the shown position
            // changes only once the caller supplies a state with a new retrievalEnabled.
            Switch(checked = state.retrievalEnabled, onCheckedChange = onToggleMemory)
        }
    }
}

/** Groepskop met titel en een optionele gedempte toelichting. */
@Composable
private fun GroupHeader(titleRes: Int, noteRes: Int?) {
    // The 8.dp top padding adds to the parent's 14.dp spacing, giving a group header more room
    // than the sections under it.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(
            text = stringResource(titleRes),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge,
        )
        // Only the short-term header passes a note; the long-term header passes null and gets the
        // title alone.
        if (noteRes != null) {
            Text(
                text = stringResource(noteRes),
                modifier = Modifier.padding(top = 2.dp),
                color = Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A thin divider in the outlineVariant color with 4.dp above and below, placed between consecutive
 * rows of a list.
 */
@Composable
private fun HorizontalDividerLight() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/** Categorie → nette korte naam voor het categorie-kopje. */
@Composable
private fun categoryLabel(category: RelationCategory): String =
    when (category) {
        // The when is used as an expression over the enum, so it must be exhaustive. A new
        // RelationCategory value will not compile until it gets a branch here.
        RelationCategory.KIND -> stringResource(R.string.memory_relation_category_kind)
        RelationCategory.KLEINKIND -> stringResource(R.string.memory_relation_category_kleinkind)
        RelationCategory.PARTNER -> stringResource(R.string.memory_relation_category_partner)
        RelationCategory.FAMILIE -> stringResource(R.string.memory_relation_category_familie)
        RelationCategory.VRIEND_KENNIS -> stringResource(R.string.memory_relation_category_vriend_kennis)
        RelationCategory.ZORGMEDEWERKER_MANTELZORGER -> stringResource(R.string.memory_relation_category_zorgmedewerker_mantelzorger)
        RelationCategory.OVERIG -> stringResource(R.string.memory_relation_category_overig)
    }

/**
 * Alle relaties in één overzicht, gegroepeerd op categorie (zie [categoryLabel]). Onder de categorieën
 * komen de **losse familiefeiten** mee — één groep, duidelijk onderscheiden. Leeg = geen groep.
 */
@Composable
private fun groupedRelationsSection(
    relations: List<RelationEntry>,
    familyFacts: List<CanonicalMemory>,
    onRequestDelete: (CanonicalMemory) -> Unit,
) {
    // With both lists empty, no Section is emitted at all, not even its title.
    if (relations.isEmpty() && familyFacts.isEmpty()) return
    Section(stringResource(R.string.memory_relations_section_title)) {
        // Per categorie één kopje, alleen als er relaties in die categorie zijn.
        RelationCategory.entries.forEach { category ->
            val group = relations.filter { it.category == category }
            // Categories appear in enum declaration order, not in the order of the relations list.
            // Categories without entries get no sub-heading.
            if (group.isEmpty()) return@forEach
            Text(
                text = categoryLabel(category),
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                color = Muted,
                style = MaterialTheme.typography.titleSmall,
            )
            // Within a category, entries keep their order from the relations list, because filter
            // preserves order.
            group.forEachIndexed { index, entry ->
                if (index > 0) HorizontalDividerLight()
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The format string resource is passed to relationDisplay together with the
                    // name and relation text, which build the shown line.
                    Text(
                        text = relationDisplay(entry.name, entry.relationText, stringResource(R.string.memory_relation_display_format)),
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Verwijderen loopt via een CanonicalMemory met het id van de relatie, zodat dezelfde
                    // bevestigdialoog gebruikt wordt.
                    DeleteOvalButton(
                        {
                            // Builds a CanonicalMemory from the relation entry so the shared
                            // delete dialog can be used. In this file only id (entry.memoryId) and
                            // summary (relationText) are read: the dialog shows the summary and
                            // onDelete receives the id. The remaining fields are fixed values that
                            // only fill the constructor.
                            onRequestDelete(
                                CanonicalMemory(
                                    id = entry.memoryId,
                                    type = MemoryType.RELATIONSHIP,
                                    namespace = "personal.relationships",
                                    subject = entry.name,
                                    predicate = "family_relation",
                                    objectValue = entry.relationText,
                                    summary = entry.relationText,
                                    displayText = "${entry.name} (${entry.relationText})",
                                    eventDate = null,
                                    sourceConversationRef = null,
                                    sourceTextHash = "",
                                    captureMethod = CaptureMethod.EXPLICIT_STATEMENT,
                                    confidence = 1.0,
                                    sensitivity = Sensitivity.PERSONAL,
                                    confirmationLevel = ConfirmationLevel.C2,
                                    validFrom = 0L,
                                    createdAt = 0L,
                                    status = CanonicalStatus.ACTIVE,
                                    updatedAt = 0L,
                                    lastConfirmedAt = 0L,
                                ),
                            )
                        },
                        stringResource(R.string.memory_relation_delete_button),
                    )
                }
            }
        }
        // Losse familiefeiten, als deel van dezelfde groep.
        if (familyFacts.isNotEmpty()) {
            // The family facts get their own muted sub-heading below all relation categories,
            // inside the same Section.
            Text(
                text = stringResource(R.string.memory_family_facts_section_title),
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                color = Muted,
                style = MaterialTheme.typography.titleSmall,
            )
            familyFacts.forEachIndexed { index, memory ->
                if (index > 0) HorizontalDividerLight()
                // Family facts are already CanonicalMemory objects, so they go to the delete
                // dialog unchanged and are shown by summary, without a caption.
                MemoryRow(text = memory.summary, caption = null, onDelete = { onRequestDelete(memory) })
            }
        }
    }
}

/**
 * Groep "Plannen en herinneringen": de toegezegde afspraken. Elke rij krijgt een eigen afbreek-knop die
 * eerst een bevestigdialoog opent. Leeg = geen groep.
 */
@Composable
private fun commitmentsSection(
    commitments: List<CommitmentEntry>,
    onRequestCancel: (CommitmentEntry) -> Unit,
) {
    // An empty list emits nothing, and the short-term header above only depends on it together
    // with shortRecent.
    if (commitments.isEmpty()) return
    Section(stringResource(R.string.memory_commitments_section_title)) {
        commitments.forEachIndexed { index, commitment ->
            if (index > 0) HorizontalDividerLight()
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) gives the description all remaining width, so the cancel button stays
                // at the right edge even for long text.
                Text(
                    text = commitment.description,
                    modifier = Modifier.weight(1f).padding(end = 12.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Opent de afbreek-dialoog voor deze toezegging.
                DeleteOvalButton(
                    { onRequestCancel(commitment) },
                    stringResource(R.string.memory_commitment_delete_button),
                )
            }
        }
    }
}

/**
 * Een geheugen-sectie met een lijst van "wat" (+ optionele kleine bron-tekst) en een verwijderknop per
 * rij. Alles wat in [items] staat komt volledig in beeld. Leeg = geen sectie.
 */
@Composable
private fun memorySection(
    title: String,
    items: List<MemoryRowItem>,
    onRequestDelete: (CanonicalMemory) -> Unit,
) {
    // Returning before Section means an empty list produces no title and no spacing.
    if (items.isEmpty()) return
    Section(title) {
        items.forEachIndexed { index, item ->
            if (index > 0) HorizontalDividerLight()
            // The trailing lambda is MemoryRow's onDelete. It hands the row's memory to
            // onRequestDelete, which in this file always opens the delete dialog.
            MemoryRow(item.title, item.caption) { onRequestDelete(item.memory) }
        }
    }
}

/** Eén rij: inhoud links (titel + kleine bron-regel), verwijderknop rechts. */
@Composable
private fun MemoryRow(
    text: String,
    caption: String?,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weighted text column takes the width the delete button leaves, so long summaries
        // wrap instead of pushing the button off screen.
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(text = text, style = MaterialTheme.typography.bodyLarge)
            // A null caption leaves out the second line entirely rather than drawing an empty one.
            if (caption != null) {
                Text(
                    text = caption,
                    modifier = Modifier.padding(top = 2.dp),
                    color = Muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Every row on this page uses the same delete button label, because rows built by
        // memorySection and family-fact rows both pass through here.
        DeleteOvalButton(
            onDelete,
            stringResource(R.string.memory_delete_button),
        )
    }
}
