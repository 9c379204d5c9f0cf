package com.pritevo.app.ui

import android.content.Context

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.pritevo.app.R

/**
 * Renders nothing unless flagged.
 */
@Composable
fun HostRemovedDialog() {
    val ctx = LocalContext.current

    // OK / dismiss flips `dismissed` and hides the dialog for this composition; the persisted
    // `pending` flag and [live] are cleared by consume().
    val live by HostRemovedNotice.live.collectAsState()
    var dismissed by remember { mutableStateOf(false) }
    // After a dismiss, the dialog stays hidden until a later mark() sets live to true again.
    if (dismissed && !live) return
    // live starts false in a new process, so the persisted flag brings back a notice marked before
    // a restart.
    if (!live && !HostRemovedNotice.pending(ctx)) return

    AlertDialog(
        // Dismissible: tap outside / back acts like OK.
        onDismissRequest = {
            HostRemovedNotice.consume(ctx)
            dismissed = true
        },
        text = {
            Text(stringResource(R.string.narea_removed_body))
        },
        confirmButton = {
            TextButton(onClick = {
                HostRemovedNotice.consume(ctx)
                dismissed = true
            }) { Text(stringResource(R.string.narea_removed_ok)) }
        }
    )
}
