/*
 * Renders the alert card for one suspected scam message, described by a BridgeRequest. It shows a
 * title naming the host, the request time as both a clock time and a relative time, the sender in
 * a shaded box, advice for the channel, and a button that calls the caller's onSeeRequests. All
 * colours come from LocalNareaColors.current and all fixed text from string resources.
 */
package com.pritevo.app.family.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

/**
 * The scam alert card surface.
 */
@Composable
internal fun ScamAlertCard(
    req: BridgeRequest,
    model: FamilyViewModel,
    context: Context,
    onSeeRequests: () -> Unit,
) {
    val c = LocalNareaColors.current
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The host name is looked up by request id. A blank or empty result falls back to the
        // default parent label, so the title never shows an empty name.
        val parent = model.requestHostName(req.id).ifBlank { stringResource(R.string.family_default_parent_lc) }
        Text(
            stringResource(R.string.family_status_scamalert_title, parent),
            color = c.onFill, fontSize = 19.sp, fontWeight = FontWeight.Bold,
        )
        // Both strings are formatted from the same req.at value. The relative form takes context,
        // which is why the card receives a Context parameter.
        Text(
            "${formatTime(req.at)} · ${formatRelativeTime(context, req.at)}",
            modifier = Modifier.padding(top = 2.dp),
            color = c.onFill.copy(alpha = 0.9f), fontSize = 14.sp,
        )
        // The suspicious sender.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .background(c.scrim, RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null or whitespace-only senderName is replaced by the default sender string.
            Text(
                req.senderName?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.family_status_scamalert_default_sender),
                color = c.onFill, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
        }
        // scamAdviceRes picks the advice string resource from req.channel.
        Text(
            stringResource(scamAdviceRes(req.channel)),
            modifier = Modifier.padding(top = 10.dp),
            color = c.onFill, fontSize = 15.sp,
        )
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // onSeeRequests is passed straight in as onClick, so each tap calls it once with no
            // extra handling.
            Button(onClick = onSeeRequests, colors = ButtonDefaults.buttonColors(containerColor = c.card)) {
                Text(stringResource(R.string.family_status_status_see_requests), color = c.textMuted)
            }
        }
    }
}
