package com.pritevo.app.family.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.net.BridgeRequest
import com.pritevo.app.ui.theme.LocalNareaColors
import java.util.Locale

/** The open requests of every host in view: answer a scam question, call back, mark as called. */
@Composable
internal fun RequestsScreen(vm: FamilyViewModel) {
    val c = LocalNareaColors.current
    val open = RequestBuckets.open(vm.requests)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            SectionTitle(
                stringResource(if (vm.showHostPicker) R.string.family_requests_title_all else R.string.family_requests_title),
                Modifier.padding(top = 8.dp),
            )
        }
        if (vm.requestsPartial) item { Text(stringResource(R.string.family_requests_partial), color = c.attentionText, fontSize = 13.sp) }
        if (open.isEmpty()) item { Text(stringResource(R.string.family_requests_empty), color = c.textMuted) }
        items(open, key = { it.id }) { RequestCard(it, vm) }
    }
}

/** The scam kind a request names, as the family reads it. */
private fun scamHeadlineRes(r: BridgeRequest): Int {
    val cat = r.category.orEmpty().lowercase(Locale.ROOT)
    return when {
        r.senderKnown == true -> R.string.family_requestcard_known_sender_headline
        "grandparent" in cat -> R.string.family_scam_grandparent
        "authority" in cat -> R.string.family_scam_authority
        "romance" in cat -> R.string.family_scam_romance
        "tech" in cat -> R.string.family_scam_techsupport
        r.channel == "call" -> R.string.family_scam_call
        else -> R.string.family_scam_generic
    }
}

/** The channel a message came in on, for "via …". */
private fun channelRes(channel: String?): Int = when (channel?.lowercase(Locale.ROOT)) {
    "call" -> R.string.family_channelnl_call
    "sms" -> R.string.family_channelnl_sms
    "whatsapp" -> R.string.family_channelnl_whatsapp
    "email" -> R.string.family_channelnl_email
    "telegram" -> R.string.family_channelnl_telegram
    "snapchat" -> R.string.family_channelnl_snapchat
    "facebook" -> R.string.family_channelnl_facebook
    "instagram" -> R.string.family_channelnl_instagram
    "tiktok" -> R.string.family_channelnl_tiktok
    "x" -> R.string.family_channelnl_x
    else -> R.string.family_channelnl_other
}

/** One open request, with the actions its kind allows. */
@Composable
private fun RequestCard(r: BridgeRequest, vm: FamilyViewModel) {
    val c = LocalNareaColors.current
    val context = LocalContext.current
    val host = vm.requestHostName(r.id).ifBlank { stringResource(R.string.family_default_parent_cap) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            when (r.kind) {
                "scam" -> {
                    Text(stringResource(scamHeadlineRes(r), host), fontWeight = FontWeight.Bold, fontSize = 17.sp, color = c.threat)
                    Text(
                        stringResource(R.string.family_requestcard_via_from, stringResource(channelRes(r.channel)),
                            r.senderName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.family_scam_default_name)),
                        color = c.text,
                    )
                    r.severity?.let { sev ->
                        StatusChip(
                            stringResource(
                                when (sev) { "high" -> R.string.family_severity_high; "medium" -> R.string.family_severity_medium; else -> R.string.family_severity_low },
                            ),
                            if (sev == "high") Tone.ACTION else Tone.ATTENTION,
                        )
                    }
                }
                "sos" -> {
                    Text(stringResource(R.string.family_status_sos_title, host), fontWeight = FontWeight.Bold, fontSize = 17.sp, color = c.threat)
                    Text(r.sosMessage?.takeIf { it.isNotBlank() } ?: stringResource(R.string.family_status_sos_no_message), color = c.text)
                }
                "test" -> {
                    Text(stringResource(R.string.family_requestcard_test_title), fontWeight = FontWeight.Bold, color = c.text)
                    Text(stringResource(R.string.family_requestcard_test_desc, host), color = c.textMuted)
                }
                "message" -> {
                    Text(stringResource(R.string.family_hostmessage_title, host), fontWeight = FontWeight.Bold, fontSize = 17.sp, color = c.primary)
                    Text(r.hostMessage?.takeIf { it.isNotBlank() } ?: stringResource(R.string.family_hostmessage_fallback, host), color = c.text)
                }
                else -> {
                    Text(stringResource(R.string.family_requestcard_no_response_title), fontWeight = FontWeight.Bold, color = c.threat)
                    Text(stringResource(R.string.family_requestcard_no_response_desc, host), color = c.text)
                }
            }
            Text(stringResource(R.string.family_requestcard_reported_at, formatTime(r.at), formatRelativeTime(context, r.at)), color = c.textMuted, fontSize = 13.sp)
            r.responses.forEach { resp ->
                Text(
                    stringResource(
                        R.string.family_requestcard_response_line, resp.memberName,
                        stringResource(if (resp.decision == "scam") R.string.family_requestcard_response_scam else R.string.family_requestcard_response_safe),
                    ),
                    color = c.textMuted, fontSize = 13.sp,
                )
            }
            r.calledBy.firstOrNull()?.let { Text(stringResource(R.string.family_soscard_called_line, it.memberName), color = c.secure, fontSize = 13.sp) }
            if (r.kind == "scam") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { vm.respond(r.id, "safe") }, colors = ButtonDefaults.buttonColors(containerColor = c.secure)) {
                        Text(stringResource(R.string.family_requestcard_button_safe))
                    }
                    Button(onClick = { vm.respond(r.id, "scam") }, colors = ButtonDefaults.buttonColors(containerColor = c.threat)) {
                        Text(stringResource(R.string.family_requestcard_button_scam))
                    }
                }
            } else if (r.kind != "test") {
                if (r.medicationId != null) {
                    Text(stringResource(R.string.family_hostmessage_medication_hint), color = c.textMuted, fontSize = 13.sp)
                    if (vm.medicationSupportSaved == r.id) Text(stringResource(R.string.family_hostmessage_saved), color = c.secure)
                    else OutlinedButton(onClick = { vm.markMedicationTakenWithSupport(r.id, r.medicationId, System.currentTimeMillis()) }) {
                        Text(stringResource(R.string.family_hostmessage_taken_button))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val plan = FamilyCall.plan(r.senderPhone)
                    Button(enabled = plan.dialUri != null, onClick = {
                        plan.dialUri?.let { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
                    }) { Text(stringResource(R.string.family_hostmessage_call_button)) }
                    OutlinedButton(onClick = { vm.markCalled(r.id) }) { Text(stringResource(R.string.family_hostmessage_i_called)) }
                }
                if (FamilyCall.plan(r.senderPhone).nameNotFound) {
                    Text(stringResource(R.string.family_hostmessage_not_in_contacts), color = c.textMuted, fontSize = 13.sp)
                }
            }
        }
    }
}
