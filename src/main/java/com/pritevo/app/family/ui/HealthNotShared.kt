/*
 * Shows a two-line notice, inside a Compose column, that a host does not share health data: a bold
 * 15sp headline and a muted 14sp hint. Both lines fill their string resource with the same name
 * and take their colors from the theme palette.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * Neutrale melding dat de gastheer zijn gezondheidsgegevens niet deelt, met een toelichting.
 * Een lege naam wordt "—".
 */
@Composable
fun HealthNotShared(hostName: String, modifier: Modifier = Modifier) {
    // A blank or whitespace-only name such as "  " becomes "—", so neither line shows an empty
    // slot; a non-blank name is passed on untrimmed.
    val name = hostName.ifBlank { "—" }
    Column(modifier = modifier.padding(top = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val narea = LocalNareaColors.current
        Text(
            text = stringResource(R.string.family_health_not_shared, name),
            color = narea.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
        )
        // Uses the same name argument as the headline, so both lines always show the same name.
        Text(
            text = stringResource(R.string.family_health_not_shared_hint, name),
            color = narea.textMuted, fontSize = 14.sp
        )
    }
}
