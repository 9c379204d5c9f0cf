package com.pritevo.app.family.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.net.BridgeRequest
import com.pritevo.app.ui.theme.LocalNareaColors
import java.util.Locale

/**
 * Request card on the status screen. Shown in two cases:
 *
 *   • Host message (kind == "message"): title names the person and the
 *     body is the message text, with a fallback when it is blank.
 *   • Any other request: no-response title and description.
 *
 * The kind discriminator is on [request].kind. Both paths share
 * the timestamp + body layout and the same two actions: the primary
 * button calls [onSeeRequests], the outlined one dismisses the request.
 */
@Composable
internal fun ColumnScope.StatusRequestCard(
    request: BridgeRequest,
    name: String,
    context: Context,
    onSeeRequests: () -> Unit,
    vm: FamilyViewModel,
) {
    Column(
        Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Capitalize first letter for grammar.
        val capName = name.replaceFirstChar { it.uppercase(Locale.ROOT) }
        // Exact, case-sensitive match: any other kind value, including an unexpected one, takes
        // the no-response path rather than failing.
        val isMessage = request.kind == "message"
        // Only the title gets the capitalized name; both body strings receive name unchanged.
        val title = if (isMessage) stringResource(R.string.family_hostmessage_title, capName)
        else stringResource(R.string.family_requestcard_no_response_title)
        // Host messages use the primary colour; every other kind is shown in the threat colour.
        val titleColor = if (isMessage) LocalNareaColors.current.primary else LocalNareaColors.current.threat
        Text(
            title,
            color = titleColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // Timestamp under the title.
        Text(
            "${formatTime(request.at)} · ${formatRelativeTime(context, request.at)}",
            fontSize = 14.sp,
            color = LocalNareaColors.current.textMuted,
            modifier = Modifier.padding(top = 2.dp),
        )
        // Body. For host messages, the body is the actual message
        // text, falling back to a generic line when it is missing or blank.
        val body = if (isMessage) {
            // A whitespace-only message counts as missing, so a message card never shows an empty
            // body. The fallback takes name, not capName.
            request.hostMessage?.takeIf { it.isNotBlank() }
                ?: stringResource(R.string.family_hostmessage_fallback, name)
        } else {
            stringResource(R.string.family_requestcard_no_response_desc, name)
        }
        Text(
            body,
            fontSize = 17.sp,
            color = LocalNareaColors.current.text,
            modifier = Modifier.padding(top = 10.dp),
        )
        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both kinds use the same callback, and the request itself is not passed to it.
            Button(onClick = onSeeRequests) {
                Text(stringResource(R.string.family_requestcard_see_requests))
            }
            // Dismissal goes through dismissSos for every kind, host messages included, keyed by
            // request.id.
            OutlinedButton(onClick = { vm.dismissSos(request.id) }) {
                Text(stringResource(R.string.family_requestcard_dismiss))
            }
        }
    }
}
