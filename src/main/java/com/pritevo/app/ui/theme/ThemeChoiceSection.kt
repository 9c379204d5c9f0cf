/*
 * Shows the appearance settings as a radio group and saves the picked option through
 * ThemePreferences. The selected row is whatever rememberThemeChoice returns. A click only calls
 * ThemePreferences.set, so the highlight moves only once rememberThemeChoice returns the new value
 * on a later recomposition. labelRes gives each option its display string.
 */
package com.pritevo.app.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritevo.app.R

/**
 * Appearance section for the settings screen: a titled group of radio-button
 * options for picking light / dark / follow-system. Selecting one persists the
 * choice.
 */
@Composable
fun ThemeChoiceSection(modifier: Modifier = Modifier) {
    // Read here during composition because the onClick lambdas run outside composition, where
    // LocalContext.current cannot be read.
    val context = LocalContext.current
    val current = rememberThemeChoice()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(R.string.settings_appearance_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // selectableGroup lets accessibility services treat the rows as one radio group, so only
        // one is reported as selected.
        Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.Top) {
            // Builds one row per enum constant, in declaration order.
            for (choice in ThemeChoice.values()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = choice == current,
                            onClick = { ThemePreferences.set(context, choice) },
                            role = Role.RadioButton,
                        )
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The onClick is null so the whole 48dp row, through selectable, is the only
                    // click target, and the button only shows the state.
                    RadioButton(selected = choice == current, onClick = null)
                    Text(
                        text = stringResource(labelRes(choice)),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(start = 12.dp),
                    )
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a ThemeChoice constant fails to compile until it is given
 * a label here.
 */
private fun labelRes(choice: ThemeChoice): Int = when (choice) {
    ThemeChoice.SYSTEM -> R.string.settings_appearance_system
    ThemeChoice.LIGHT -> R.string.settings_appearance_light
    ThemeChoice.DARK -> R.string.settings_appearance_dark
}
