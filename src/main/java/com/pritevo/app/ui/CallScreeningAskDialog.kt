/*
 * Asks the person, once, to let the app take the call screening role. Whether to ask is decided
 * from the Android version, whether the role exists, whether it is already held and whether the
 * ask was made before. The ask is recorded as soon as the dialog shows. Allow closes the dialog
 * and opens the system role request, whose result is ignored.
 */
package com.pritevo.app.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pritevo.app.R
import com.pritevo.app.shield.CallScreeningAsk

@Composable
fun CallScreeningAskDialog() {
    val context = LocalContext.current

    var show by remember {
        mutableStateOf(
            CallScreeningAsk.shouldAsk(
                true,
                Build.VERSION.SDK_INT,
                CallScreeningAsk.isRoleAvailable(context),
                CallScreeningAsk.isRoleHeld(context),
                CallScreeningAsk.alreadyAsked(context),
            ),
        )
    }

    // Keyed on show, so this runs when the dialog first appears; the ask counts as made even if
    // the person just dismisses it.
    LaunchedEffect(show) {
        if (show) {
            CallScreeningAsk.markAsked(context)
        }
    }

    // Registered on every composition, before the early return, so the launcher exists whenever
    // the dialog is showing.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { /* the result is not used */ }

    if (!show) return

    AlertDialog(
        onDismissRequest = { show = false },
        title = { Text(stringResource(R.string.call_screening_ask_title)) },
        text = { Text(stringResource(R.string.call_screening_ask_body)) },
        confirmButton = {
            TextButton(
                onClick = {
                    show = false
                    val intent = CallScreeningAsk.requestIntent(context)
                    if (intent != null) {
                        // If the system cannot start the request, the failure is swallowed and the
                        // dialog simply stays closed.
                        runCatching { launcher.launch(intent) }
                    }
                },
            ) { Text(stringResource(R.string.call_screening_ask_allow)) }
        },
        dismissButton = {
            TextButton(onClick = { show = false }) {
                Text(stringResource(R.string.call_screening_ask_not_now))
            }
        },
    )
}
