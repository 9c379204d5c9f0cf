/*
 * Holds fixed composable lambdas for the settings screen: button labels, dialog titles and bodies,
 * a text field placeholder and a back button, each drawing a string resource as Text. Because they
 * are vals of singleton objects, each lambda is built once and can be handed out as the same
 * instance every time. The receiver type marks the slot each one fits: RowScope for button
 * content, ColumnScope for stacked bodies, and no receiver for titles, messages and the
 * placeholder. Strings are resolved with stringResource at composition time, so they follow the
 * current locale. Colors and typography come from MaterialTheme, so they follow the active theme.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pritevo.app.R

object ComposableSingletons {
    /**
     * Every field is internal, so only code in this module can reach these lambdas.
     */
    object SettingsScreenKt {
        /**
         * The confirm label for member removal uses the theme's error color, as do the other
         * remove and disconnect confirm labels. The cancel labels keep the inherited text color.
         */
        internal val removeMemberConfirmText: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_remove_member_confirm), color = MaterialTheme.colorScheme.error)
        }
        internal val removeMemberCancelText: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_remove_member_cancel))
        }
        /**
         * There is no receiver scope because the placeholder slot takes a plain composable. With
         * no fontSize given, the size comes from the surrounding text style.
         */
        internal val namePlaceholderText: @Composable () -> Unit = {
            Text(stringResource(R.string.settings_name_placeholder))
        }
        /**
         * Labels given fontSize 18.sp are set explicitly larger. Labels without a fontSize take
         * their size from the enclosing component's text style.
         */
        internal val companionNameSaveButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_companion_name_save), fontSize = 18.sp)
        }
        internal val voiceResetButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_voice_reset_button), fontSize = 18.sp)
        }
        internal val hostJoinButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.host_join_button), fontSize = 18.sp)
        }
        internal val familyInviteButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_family_invite_button), fontSize = 18.sp)
        }
        /**
         * This label is drawn at 14.sp, smaller than the 18.sp action labels, and in the error
         * color.
         */
        internal val familyMemberRemoveButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_family_member_remove_button), color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
        }
        internal val hostAddButtonHost: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.host_add_button_host), fontSize = 18.sp)
        }
        /**
         * No fontSize is set, so this label and the disconnect labels after it use the default
         * button text size.
         */
        internal val familyTestAlertButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_family_test_alert_button))
        }
        internal val familyDisconnectButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_family_disconnect_button))
        }
        internal val familyDisconnectConfirm: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_family_disconnect_confirm), color = MaterialTheme.colorScheme.error)
        }
        internal val familyDisconnectCancel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_family_disconnect_cancel))
        }
        /**
         * Dialog titles set no style and take whatever the title slot supplies.
         */
        internal val familyDisconnectDialogTitle: @Composable () -> Unit = {
            Text(stringResource(R.string.settings_family_disconnect_dialog_title))
        }
        internal val familyDisconnectDialogMessage: @Composable () -> Unit = {
            Text(stringResource(R.string.settings_family_disconnect_dialog_message))
        }
        internal val carePairingShareButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_care_pairing_share_button), fontSize = 18.sp)
        }
        internal val healthConsentWithdrawConfirm: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_health_consent_withdraw_confirm))
        }
        internal val healthConsentWithdrawCancel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_health_consent_withdraw_cancel))
        }
        internal val healthConsentWithdrawTitle: @Composable () -> Unit = {
            Text(stringResource(R.string.settings_health_consent_withdraw_title))
        }
        /**
         * Unlike the titles, dialog bodies set bodyLarge explicitly.
         */
        internal val healthConsentWithdrawBody: @Composable () -> Unit = {
            Text(stringResource(R.string.settings_health_consent_withdraw_body),
                style = MaterialTheme.typography.bodyLarge)
        }
        internal val emergencyLocationAllow: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_emergency_location_allow))
        }
        internal val emergencyLocationCancel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_emergency_location_cancel))
        }
        internal val emergencyLocationDialogTitle: @Composable () -> Unit = {
            Text(stringResource(R.string.settings_emergency_location_dialog_title))
        }
        internal val emergencyLocationDialogBody: @Composable () -> Unit = {
            Text(stringResource(R.string.settings_emergency_location_dialog_body),
                style = MaterialTheme.typography.bodyLarge)
        }
        /**
         * ColumnScope lets this body stack two children: the text first, then ShieldOffHint
         * directly under it.
         */
        internal val callScreeningBody: @Composable ColumnScope.() -> Unit = {
            Text(stringResource(R.string.settings_call_screening_body), style = MaterialTheme.typography.bodyLarge)
            ShieldOffHint()
        }
        internal val calendarGrantButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.settings_calendar_grant_button), fontSize = 18.sp)
        }
        /**
         * This body has the same ColumnScope shape as callScreeningBody but holds only the text.
         */
        internal val batteryBody: @Composable ColumnScope.() -> Unit = {
            Text(stringResource(R.string.settings_battery_body), style = MaterialTheme.typography.bodyLarge)
        }
        internal val supportEntryButton: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.support_entry_button), fontSize = 18.sp)
        }
        /**
         * The icon has a null contentDescription, so accessibility services skip it and the label
         * text announces the action. Rotating by 180 degrees in graphicsLayer changes only the
         * drawing, so the icon keeps its 22 by 22 dp layout size. The 6 dp spacer separates the
         * icon from the label.
         */
        internal val backButton: @Composable RowScope.() -> Unit = {
            // The right chevron is turned around to point back
            Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null, modifier = Modifier.size(22.dp).graphicsLayer { rotationZ = 180f })
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.settings_back_button), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
