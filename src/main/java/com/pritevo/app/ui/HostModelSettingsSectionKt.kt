/*
 * Renders a settings block with a label and a switch for a cognitive support option, followed by a
 * muted description underneath. The switch holds no state of its own: it shows the caller's
 * enabled value and passes each toggle to onToggle. The caller must store the new value and pass
 * it back, or the switch will not move.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

@Composable
fun CognitiveSupportSection(
    enabled: Boolean,
    onToggle: (Boolean) -> Unit
) {
    // Theme colors come from a composition local, and only the description uses them.
    val nareaColors = LocalNareaColors.current

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the label all the width the switch leaves, so long text wraps
            // instead of pushing the switch off the row. The end padding keeps the two apart.
            Text(
                text = stringResource(R.string.settings_cognitive_support_label),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            Switch(
                checked = enabled,
                onCheckedChange = onToggle
            )
        }
        // The description sits below the row, outside it, so it spans the full width under both
        // label and switch.
        Text(
            text = stringResource(R.string.settings_cognitive_support_description),
            color = nareaColors.textMuted,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
