/*
 * Renders a threat-coloured card for a request, with a heading built from the label that
 * blockedLabel derives from the request kind. It offers two actions: one passes request.id with
 * "rejected" to vm.updateRequestStatus, and the other calls onSeeRequests.
 */
package com.pritevo.app.family.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import com.pritevo.app.family.net.BridgeRequest
import com.pritevo.app.ui.theme.ElectricRed
import com.pritevo.app.ui.theme.LocalNareaColors

// LazyItemScope extension — requires compose.foundation
@Composable
private fun LazyItemScope.StatusThreatItem(
    request: BridgeRequest, vm: FamilyViewModel, context: Context, onSeeRequests: () -> Unit
) {
        // Unlike the card in StatusParentItem, this card has no click handler, so navigation
        // happens only through the see button.
        Card(Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = LocalNareaColors.current.threat)) {
            Column(Modifier.padding(14.dp)) {
                // The kind label from blockedLabel is formatted into the threat-detected string
                // and shown bold in ElectricRed.
                Text(
                    stringResource(R.string.family_threat_detected_fmt, blockedLabel(request.kind, context)),
                    color = ElectricRed, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Blocking reuses the reject path: it sends the same "rejected" status that
                    // the reject button in StatusParentItem sends, with no confirmation step.
                    OutlinedButton(onClick = {
                        vm.updateRequestStatus(
                            request.id,
                            "rejected"
                        )
                    }) { Text(stringResource(R.string.family_block_parent)) }
                    // onSeeRequests is passed directly as the click handler, so each tap invokes
                    // it with no extra work.
                    OutlinedButton(onClick = onSeeRequests) { Text(stringResource(R.string.family_see)) }
                }
            }
        }
}
