/*
 * Holds reusable composable lambdas that render the journal's localized header and navigation
 * labels, so callers can pass them directly as content slots.
 */
package com.pritevo.app.family.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * Back label reads the theme's primary colour from LocalNareaColors during composition.
 */
internal val journalBackLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.journal_header_back),
        color = LocalNareaColors.current.primary,
    )
}

/**
 * Labels without an explicit colour take the surrounding content colour, as Text does by default.
 */
internal val journalPreviousLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.journal_nav_previous),
    )
}

internal val journalDoneLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.journal_nav_done),
    )
}

/**
 * Remove label uses the theme's threat colour at a smaller 13sp size.
 */
internal val activityRemoveLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.journal_activities_remove_button),
        color = LocalNareaColors.current.threat,
        fontSize = 13.sp,
    )
}

/**
 * Unlike the other labels it lacks a RowScope receiver, so it suits a plain composable slot.
 */
internal val activityAddFieldLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.journal_activities_add_label),
    )
}

internal val activityAddButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.journal_activities_add_button),
    )
}
