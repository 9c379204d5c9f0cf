/*
 * Holds composable label lambdas that each render one localized Text. Their RowScope receiver
 * matches the content slot of Material3 buttons, so a screen can pass one straight in as button
 * content. As vals, each object field holds a single lambda that is reused wherever it is passed.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pritevo.app.R

/**
 * Button label lambdas shared by the `CareHostUi.kt` screens.
 */
object CareHostLabels {
    /**
     * The string resolves through stringResource during composition, so it follows the current
     * configuration's locale.
     */
    internal val caregiverCodeGenerateLabel: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.family_caregiver_code_generate))
        }

    internal val caregiverCodeShareLabel: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.family_caregiver_code_share_button))
        }

    internal val caregiverCodeHideLabel: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.family_caregiver_code_hide))
        }

    internal val careAccessSaveLabel: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.family_care_access_save))
        }

    internal val careAccessCancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.family_care_access_cancel))
        }

    /**
     * This is the only label here given an explicit color: the theme's error color. That sets the
     * former-hosts confirm action apart from its cancel counterpart.
     */
    internal val formerHostsConfirmLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.family_former_hosts_confirm_button),
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * With no color given, the text falls back to the surrounding content color supplied by the
     * button.
     */
    internal val formerHostsCancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.family_former_hosts_cancel))
        }
}
