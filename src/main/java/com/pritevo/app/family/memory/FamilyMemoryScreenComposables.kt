/*
 * Each member is a property whose getter builds a new composable lambda on every read rather than
 * storing one instance. Text is resolved through stringResource inside the lambda, so it is looked
 * up at composition time and follows the current configuration. The receiver type decides where a
 * lambda fits: RowScope lambdas go into button content slots, LazyItemScope lambdas into
 * LazyColumn items, and receiverless lambdas into title and label slots. Colors are read from
 * LocalNareaColors or MaterialTheme inside the lambda, so they come from whichever theme is in
 * effect where the lambda is composed.
 */
package com.pritevo.app.family.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * Composable slot lambdas used by [FamilyMemoryScreen] and its dialogs.
 */
object FamilyMemoryScreenComposables {

    // ---------------------------------------------------------------------------
    // FamilyMemoryScreen shell slot lambdas
    // ---------------------------------------------------------------------------

    internal val backButtonText: @Composable RowScope.() -> Unit
        get() = {
            val txtColor = LocalNareaColors.current.primary
            Text(stringResource(R.string.memory_familyapp_back_button), color = txtColor)
        }

    /**
     * No color is passed here, unlike backButtonText, so Text falls back to the surrounding
     * content color, such as the one its button provides.
     */
    internal val addButtonText: @Composable RowScope.() -> Unit
        get() = {
            Text(stringResource(R.string.memory_familyapp_add_button))
        }

    // ---------------------------------------------------------------------------
    // FamilyMemoryContent LazyColumn header structural calls
    // ---------------------------------------------------------------------------

    internal val pendingSectionHeader: @Composable LazyItemScope.() -> Unit
        get() = {
            SectionHeader(stringResource(R.string.memory_familyapp_pending_section))
        }

    /**
     * GroupHeader receives resource ids rather than resolved strings, unlike the SectionHeader
     * calls, which pass text already looked up with stringResource.
     */
    internal val shortGroupHeader: @Composable LazyItemScope.() -> Unit
        get() = {
            GroupHeader(titleRes = R.string.memory_familyapp_short_header, noteRes = R.string.memory_familyapp_short_note)
        }

    internal val recentUpcomingSectionHeader: @Composable LazyItemScope.() -> Unit
        get() = {
            SectionHeader(stringResource(R.string.memory_familyapp_recent_upcoming_section))
        }

    /**
     * Passing null for noteRes means GroupHeader must accept a missing note; only the short group
     * supplies one.
     */
    internal val longGroupHeader: @Composable LazyItemScope.() -> Unit
        get() = {
            GroupHeader(titleRes = R.string.memory_familyapp_long_header, noteRes = null)
        }

    internal val relationsSectionHeader: @Composable LazyItemScope.() -> Unit
        get() = {
            SectionHeader(stringResource(R.string.memory_familyapp_relations_section))
        }

    /**
     * This title does not go through SectionHeader. Its muted color, 14 sp size and 4 dp top
     * padding are set here, so changes to SectionHeader's styling do not reach it.
     */
    internal val factsSectionTitle: @Composable LazyItemScope.() -> Unit
        get() = {
            val mutedColor = LocalNareaColors.current.textMuted
            Text(
                stringResource(R.string.memory_family_facts_section_title),
                modifier = Modifier.padding(top = 4.dp),
                color = mutedColor,
                fontSize = 14.sp
            )
        }

    internal val importantDatesSectionHeader: @Composable LazyItemScope.() -> Unit
        get() = {
            SectionHeader(stringResource(R.string.memory_familyapp_important_dates_section))
        }

    internal val aboutMeSectionHeader: @Composable LazyItemScope.() -> Unit
        get() = {
            SectionHeader(stringResource(R.string.memory_familyapp_about_me_section))
        }

    // ---------------------------------------------------------------------------
    // AddMemoryFormDialog slot lambdas
    // ---------------------------------------------------------------------------

    internal val addTitle: @Composable () -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_add_title)) }

    /**
     * The label lambdas take no receiver, so they fit any plain composable slot that expects () ->
     * Unit.
     */
    internal val fieldNameLabel: @Composable () -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_field_name)) }

    internal val fieldRelationLabel: @Composable () -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_field_relation)) }

    internal val fieldDateWhatLabel: @Composable () -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_field_date_what)) }

    internal val fieldDayLabel: @Composable () -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_field_day)) }

    internal val fieldMonthLabel: @Composable () -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_field_month)) }

    internal val fieldTextLabel: @Composable () -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_field_text)) }

    /**
     * This save label uses RowScope like the other button texts, so it can be placed directly as
     * button content.
     */
    internal val addSaveButtonText: @Composable RowScope.() -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_add_save)) }

    /**
     * This resolves the same string as cancelButtonText below, but the two are separate
     * properties, so editing one leaves the other dialog unchanged.
     */
    internal val cancelFormButtonText: @Composable RowScope.() -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_cancel)) }

    // ---------------------------------------------------------------------------
    // DeleteConfirmationDialog slot lambdas
    // ---------------------------------------------------------------------------

    internal val deleteTitle: @Composable () -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_delete_title)) }

    internal val cancelButtonText: @Composable RowScope.() -> Unit
        get() = { Text(stringResource(R.string.memory_familyapp_cancel)) }

    /**
     * The error color comes from MaterialTheme.colorScheme rather than LocalNareaColors, so it
     * follows the Material color scheme instead of the app palette.
     */
    internal val deleteConfirmButtonText: @Composable RowScope.() -> Unit
        get() = {
            Text(stringResource(R.string.memory_familyapp_delete_confirm),
                 color = MaterialTheme.colorScheme.error)
        }
}
