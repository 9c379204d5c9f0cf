/*
 * Draws a full-width header row with a back button followed by the page title. Tapping the button
 * calls the caller's onBack, and the bar keeps no state of its own.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R

/** The header of a settings page: a back button and the page title. */
@Composable
fun SettingsHeaderBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron, the gap and the back label all sit inside one TextButton, so the whole
        // group is a single tap target for onBack.
        TextButton(onClick = onBack) {
            // The right chevron is turned around to point back.
            Icon(
                painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(22.dp).graphicsLayer { rotationZ = 180f },
            )
            Spacer(Modifier.width(6.dp))
            // The icon has no content description, so this label is the only text the button
            // exposes to screen readers.
            Text(stringResource(R.string.settings_back_button), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // The title sits outside the button, so tapping it does nothing, and its 8 dp start
        // padding keeps it apart from the button.
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 8.dp))
    }
}
