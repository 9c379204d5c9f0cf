/*
 * Renders one tappable card for a bridge request inside a lazy list. The heading picks its wording
 * from request.status. The body shows the summarize text, coloured by request kind, and an
 * optional explanation box built from the payload. Approve and reject buttons appear only while
 * the status is "pending". Every action goes back to the caller: the buttons pass request.id and a
 * new status string to vm.updateRequestStatus, and tapping the card calls onSeeRequests.
 */
package com.pritevo.app.family.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import com.pritevo.app.family.net.BridgeRequest
import com.pritevo.app.ui.theme.CyberOrange
import com.pritevo.app.ui.theme.ElectricRed
import com.pritevo.app.ui.theme.LocalNareaColors

// LazyItemScope extension — requires compose.foundation
@Composable
private fun LazyItemScope.StatusParentItem(
    request: BridgeRequest, vm: FamilyViewModel, onSeeRequests: () -> Unit, context: Context
) {
        // A blank or empty host name falls back to the localized default parent label, so the
        // heading never shows an empty name.
        val hostName = vm.requestHostName(request.id).ifBlank { stringResource(R.string.family_default_parent_lc) }
        // Tapping anywhere on the card calls onSeeRequests, while the buttons further down have
        // their own click handlers.
        Card(Modifier.fillMaxWidth().clickable { onSeeRequests() },
            colors = CardDefaults.cardColors(containerColor = LocalNareaColors.current.card)) {
            Column(Modifier.padding(14.dp)) {
                // Only the exact strings "approved" and "rejected" get their own heading. Any
                // other status, including "pending" or an unknown value, uses the request-from
                // wording.
                Text(when (request.status) {
                    "approved" -> stringResource(R.string.family_approved_short, hostName)
                    "rejected" -> stringResource(R.string.family_rejected_short, hostName)
                    else -> stringResource(R.string.family_request_from, hostName)
                }, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(8.dp))
                // Requests whose kind is exactly "secret" are coloured CyberOrange, and every
                // other kind uses ElectricRed.
                Text(summarize(request, context), fontWeight = FontWeight.SemiBold,
                    color = if (request.kind == "secret") CyberOrange else ElectricRed)
                // The "explanation" entry wins. "reason" is read only when "explanation" is
                // absent, not when it is present but blank, so a blank explanation hides the box
                // even if a reason is set.
                val explanation = request.payload["explanation"] ?: request.payload["reason"]
                if (!explanation.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Surface(
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        shape = RoundedCornerShape(6.dp)
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text(
                                stringResource(R.string.family_why_needed),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSecondaryContainer
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                explanation, fontStyle = FontStyle.Italic,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSecondaryContainer
                            )
                        }
                    }
                }
                // Approve and reject are offered only while the status is exactly "pending".
                // Decided requests show just the heading and details.
                if (request.status == "pending") {
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { vm.updateRequestStatus(request.id, "approved") }) { Text(stringResource(R.string.family_approve)) }
                        OutlinedButton(onClick = { vm.updateRequestStatus(request.id, "rejected") }) { Text(stringResource(R.string.family_reject)) }
                    }
                }
            }
        }
}
