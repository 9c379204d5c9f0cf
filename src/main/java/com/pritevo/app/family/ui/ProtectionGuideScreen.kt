package com.pritevo.app.family.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Parses a comma-joined `protections` extra into a clean list.
 * An absent/blank extra → empty list.
 */
internal fun parseProtections(raw: String?): List<String> =
    (raw ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Builds a guide target from the given extras, or null when no protections
 * are named. A null [hostName] becomes an empty name.
 */
fun guideTargetFromExtras(hostName: String?, protections: String?): ProtectionGuideTarget? {
    // Pieces are trimmed and blank ones dropped. Example: " contacts, ,battery," gives
    // ["contacts", "battery"], and null or "" gives an empty list, so no target is built.
    val keys = parseProtections(protections)
    // An empty host name is kept here. The screen replaces any blank name with the generic parent
    // label.
    return if (keys.isEmpty()) null else ProtectionGuideTarget(hostName.orEmpty(), keys)
}

/**
 * Picks the shield-off status line: a "since" variant when the moment [since]
 * is known (> 0), and an update variant when [cause] is a system update.
 */
internal fun shieldOffLineRes(cause: String, since: Long): Int {
    // This is an exact, case-sensitive match. Any other cause string, including "", uses the
    // non-update wording.
    val isUpdate = cause == "system_update"
    return when {
        // A known moment takes priority over the cause when choosing the wording. The update case
        // only decides between the two variants within each branch. Zero or a negative value
        // counts as unknown.
        since > 0L && isUpdate -> R.string.family_shield_off_since_update
        since > 0L -> R.string.family_shield_off_since
        isUpdate -> R.string.family_shield_off_nosince_update
        else -> R.string.family_shield_off_nosince
    }
}

/**
 * The ordered guide steps for a protection. Unknown keys get no
 * protection-specific fifth step.
 */
internal fun guideSteps(key: String): List<Int> {
    // Steps 1–4, the protection-specific fifth step, then step 6.
    val specific = when (key) {
        "notification_access" -> listOf(
            R.string.family_guide_step5_notification_access,
        )
        "call_screening" -> listOf(
            R.string.family_guide_step5_call_screening,
        )
        "contacts" -> listOf(
            R.string.family_guide_step5_contacts,
        )
        "calendar" -> listOf(
            R.string.family_guide_step5_calendar,
        )
        "battery" -> listOf(
            R.string.family_guide_step5_battery,
        )
        // Unknown protection: no specific step.
        else -> listOf<Int>()
    }
    // A known key yields six steps and an unknown one yields five. The screen numbers steps by
    // position, so for an unknown key step 6 shows as "5.". Example: "foo" gives step1, step2,
    // step3, step4 and step6, numbered 1 to 5.
    return listOf(
        R.string.family_guide_step1,
        R.string.family_guide_step2,
        R.string.family_guide_step3,
        R.string.family_guide_step4,
    ) + specific + listOf(R.string.family_guide_step6)
}

/**
 * A short human label for the protection. Unknown keys map to a neutral
 * heading.
 */
internal fun protectionHeadingRes(key: String): Int = when (key) {
    "notification_access" -> R.string.family_protection_heading_notification_access
    "call_screening" -> R.string.family_protection_heading_call_screening
    "contacts" -> R.string.family_protection_heading_contacts
    "calendar" -> R.string.family_protection_heading_calendar
    "battery" -> R.string.family_protection_heading_battery
    else -> R.string.family_protection_heading_unknown
}

/**
 * The settings card title for the host protection, named in guide step 4.
 * Unknown keys map to the generic heading.
 */
internal fun protectionHostCardTitleRes(key: String): Int = when (key) {
    "notification_access" -> R.string.settings_shield_section_title
    "call_screening" -> R.string.settings_call_screening_title
    "contacts" -> R.string.settings_calling_section_title
    "calendar" -> R.string.settings_calendar_section_title
    "battery" -> R.string.settings_battery_title
    else -> R.string.family_protection_heading_unknown
}

/**
 * Formats the shield-off moment as "d MMM, HH:mm" in Amsterdam time, dropping
 * the abbreviation dot some locales put before the comma.
 */
fun formatShieldSince(epochMs: Long, locale: Locale): String =
    Instant.ofEpochMilli(epochMs).atZone(ZoneId.of("Europe/Amsterdam"))
        .format(DateTimeFormatter.ofPattern("d MMM, HH:mm", locale))
        .replace(".,", ",")

/**
 * The offline guide that tells the parent which protection was turned off and
 * how to turn it back on, naming the host ([ProtectionGuideTarget.hostName])
 * throughout.
 */
@Composable
fun ProtectionGuideScreen(target: ProtectionGuideTarget, onBack: () -> Unit) {
    // An empty target.protections list leaves the key as "". That gives the unknown heading, the
    // unknown card title and the five-step list.
    val colors = LocalNareaColors.current
    // A blank host name falls back to the generic parent label.
    val host = target.hostName.ifBlank { stringResource(R.string.family_default_parent_cap) }
    // Only the first named protection drives the steps.
    val key = target.protections.firstOrNull().orEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Back bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            TextButton(onClick = onBack) {
                Text(text = stringResource(R.string.family_guide_back), color = colors.primary)
            }
        }

        // verticalScroll comes before padding, so the padding sits inside the scrolled content.
        // The footer's bottom space scrolls with it rather than staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.family_guide_title, host),
                color = colors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp,
            )
            Text(
                text = stringResource(R.string.family_guide_intro, host),
                color = colors.textMuted,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )

            // The card title that step 4 names.
            val navigateCard = stringResource(protectionHostCardTitleRes(key))
            // Labels come from the list position, not the resource name. Inserting or dropping a
            // step in guideSteps renumbers every step after it.
            guideSteps(key).forEachIndexed { index, stepRes ->
                // Steps 1 and 6 interpolate the host's name; step 4 names the
                // card. The rest are static.
                val step = when (stepRes) {
                    // This matches on resource ids, so a step that takes a format argument must be
                    // listed here. Otherwise it falls to the no-argument branch and its
                    // placeholder gets no value. The fifth-step strings are all treated as static.
                    R.string.family_guide_step1, R.string.family_guide_step6 ->
                        stringResource(stepRes, host)
                    R.string.family_guide_step4 -> stringResource(stepRes, navigateCard)
                    else -> stringResource(stepRes)
                }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    Text(
                        text = "${index + 1}.",
                        color = colors.primary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        modifier = Modifier.padding(end = 10.dp),
                    )
                    Text(text = step, color = colors.text, fontSize = 16.sp, lineHeight = 23.sp)
                }
            }

            // Closing footer naming the host.
            Text(
                text = stringResource(R.string.family_guide_footer, host),
                color = colors.textMuted,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            )
        }
    }
}
