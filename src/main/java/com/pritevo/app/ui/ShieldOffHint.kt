package com.pritevo.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

/** The line under a protection's explanation: what the host misses while it is off. */
@Composable
fun ShieldOffHint() {
    Text(
        stringResource(R.string.shield_off_hint),
        modifier = Modifier.padding(top = 8.dp),
        color = LocalNareaColors.current.textMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
}
