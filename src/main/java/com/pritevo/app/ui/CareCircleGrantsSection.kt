/*
 * Renders a care-circle sharing panel: for each member in the given list, a name heading followed
 * by one labelled switch per fixed data domain, plus a last-viewed line when that member has an
 * access timestamp for that domain. The composable holds no state of its own. Switch positions
 * come from each member's grants map, and taps are reported through onToggle with the member id
 * and domain key, so the caller must update the list for a switch to move.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Order here sets row order, and keys are matched against the members' grants and lastAccessed
 * maps, so a domain not listed here is never shown.
 */
private val DOMAIN_LABELS: List<Pair<String, Int>> = listOf(
    "WELLBEING_SUMMARY" to R.string.care_circle_domain_wellbeing,
    "MEDICATION_ADHERENCE" to R.string.care_circle_domain_medication,
    "SAFETY_ALERTS" to R.string.care_circle_domain_safety,
)

/**
 * Uses Dutch month abbreviations in the device's default time zone, giving day, short month and
 * 24-hour time.
 */
private fun formatLastAccessed(epochMillis: Long): String {
    val formatter = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale("nl"))
    return Instant.ofEpochMilli(epochMillis)
        .atZone(ZoneId.systemDefault())
        .format(formatter)
}

@Composable
fun CareCircleGrantsSection(
    state: List<CareCircleMemberGrants>,
    onToggle: (memberId: String, domain: String, granted: Boolean) -> Unit,
) {
    Column(modifier = Modifier.padding(top = 16.dp)) {
        state.forEach { member ->
            Text(text = member.memberName, modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.titleSmall)
            DOMAIN_LABELS.forEach { (domain, labelRes) ->
                val granted = member.grants[domain] ?: false
                Column(modifier = Modifier.padding(top = 4.dp)) {
                    Text(text = stringResource(labelRes), style = MaterialTheme.typography.bodyLarge)
                    Switch(
                        checked = granted,
                        onCheckedChange = { onToggle(member.memberId, domain, granted) },
                    )
                    // No text appears when the domain has no recorded access.
                    member.lastAccessed[domain]?.let { ts ->
                        Text(
                            text = stringResource(R.string.care_circle_last_viewed, member.memberName, formatLastAccessed(ts)),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
