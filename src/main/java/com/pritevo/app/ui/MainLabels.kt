/*
 * Supplies fixed composable lambdas for the main screens: button labels, dialog titles and bodies,
 * text-field placeholders, role-chooser cards, grocery-screen labels, SOS and microphone icons,
 * and a pulsing "thinking" indicator. Each val is built once, when MainLabels is first accessed,
 * so callers pass the same lambda object on every recomposition. Strings are resolved through
 * stringResource and colours through the nc getter each time a lambda runs, so locale and palette
 * changes still show even though the lambda itself never changes. Receivers follow the slot each
 * lambda fills: RowScope for button content, LazyItemScope for a lazy-list item, and no receiver
 * for placeholders, titles and icons. Only thinkingDots holds state, an infinite animation owned
 * by the composition that runs it.
 */
package com.pritevo.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pritevo.app.R
import com.pritevo.app.ui.theme.FixedColors
import com.pritevo.app.ui.theme.LocalNareaColors
import com.pritevo.app.ui.theme.NareaColors

/** The palette of the current theme, as the lambdas below read it. */
private val nc: NareaColors
    /**
     * Reads LocalNareaColors on every access, so each lambda gets the palette of the composition
     * it runs in, not one captured when MainLabels was created. Being a composable getter, it can
     * only be read during composition.
     */
    @Composable get() = LocalNareaColors.current

// Shared stateless composable lambdas used by the MainActivity screens.
internal object MainLabels {
    /**
     * The RowScope receiver matches the content slot that Material 3 buttons expose. The explicit
     * 18.sp replaces only the size of the inherited text style.
     */
    val voiceReenrollYesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_voice_reenroll_offer_yes), fontSize = 18.sp)
    }

    val voiceReenrollLaterLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_voice_reenroll_offer_later), fontSize = 18.sp)
    }

    /**
     * No explicit colour is set, so the text takes the content colour supplied by the enclosing
     * button.
     */
    val permissionsContinueLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.main_permissions_continue_button),
            style = MaterialTheme.typography.labelLarge
        )
    }

    val permissionGrantLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_permission_grant_button))
    }

    /**
     * Takes no receiver, which fits the placeholder slot of a Material 3 text field.
     */
    val nameEntryPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.main_name_entry_placeholder))
    }

    val nameEntryContinueLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.main_name_entry_continue_button),
            style = MaterialTheme.typography.labelLarge
        )
    }

    val voiceEnrollmentSkipLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_voice_enrollment_skip_button))
    }

    /**
     * The card fills the available width, with 20.dp padding and both lines centred. The title
     * uses full onFill, and the description uses the same colour at 0.82 alpha, so the second line
     * looks slightly fainter.
     */
    val parentRoleCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.main_role_chooser_parent_title),
                color = nc.onFill,
                style = MaterialTheme.typography.labelLarge
            )
            // A 4.dp gap separates title and description, the same gap the other two role cards
            // use.
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.main_role_chooser_parent_desc),
                color = nc.onFill.copy(alpha = 0.82f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Same layout as parentRoleCard. The title uses the theme's primary colour and the description
     * uses textMuted.
     */
    val familyRoleCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.main_role_chooser_family_title),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge
            )
            Spacer(Modifier.height(4.dp))
            // textAlign Center matters once the description wraps. Each wrapped line is centred,
            // not just the block.
            Text(
                stringResource(R.string.main_role_chooser_family_desc),
                color = nc.textMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Same layout again, with the title coloured nc.secure and the description in textMuted.
     */
    val caregiverRoleCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.main_role_chooser_caregiver_title),
                color = nc.secure,
                style = MaterialTheme.typography.labelLarge
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.main_role_chooser_caregiver_desc),
                color = nc.textMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    val clearChatConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.main_clear_chat_confirm_button),
            style = MaterialTheme.typography.labelLarge
        )
    }

    val clearChatCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.main_clear_chat_cancel_button),
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * titleLarge and bodyLarge give the dialog's heading and message their usual sizes, matching
     * the grocery delete dialog below.
     */
    val clearChatTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.main_clear_chat_title), style = MaterialTheme.typography.titleLarge)
    }

    val clearChatBody: @Composable () -> Unit = {
        Text(stringResource(R.string.main_clear_chat_body), style = MaterialTheme.typography.bodyLarge)
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed straight as a lazy-list item's
     * content. ThinkingBubble then composes inside that item.
     */
    val thinkingItem: @Composable LazyItemScope.() -> Unit = {
        ThinkingBubble()
    }

    val groceryConfirmAddYesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_grocery_confirm_add_yes))
    }

    val groceryConfirmAddNoLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_grocery_confirm_add_no))
    }

    /**
     * bodyMedium keeps the placeholder at the same size as typed text in the same style.
     */
    val chatInputPlaceholder: @Composable () -> Unit = {
        Text(
            stringResource(R.string.main_chat_input_placeholder),
            style = MaterialTheme.typography.bodyMedium
        )
    }

    val chatSendLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_chat_send_button), style = MaterialTheme.typography.labelLarge)
    }

    /**
     * onFill is set explicitly, so this text does not take the button's default content colour.
     */
    val inactivityCheckOkLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.main_inactivity_check_ok_button),
            color = nc.onFill,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * labelSmall keeps this label compact compared with the undo label, which uses headlineSmall.
     */
    val medicationTakenLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.main_health_medication_taken_button),
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Text parameters take precedence over the same attribute in style, so FontWeight.Bold applies
     * whatever weight headlineSmall defines.
     */
    val medicationUndoLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.main_health_medication_undo_button),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
    }

    /**
     * Arrangement.Center centres the Text inside the full-width row. textAlign centres each line
     * if the message wraps.
     */
    val allTakenMessage: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.main_health_all_taken_message),
                color = nc.secure,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * The Box wraps its content, so contentAlignment only takes effect when the parent imposes a
     * larger minimum size than the text.
     */
    val headerSosLabel: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The colour comes from FixedColors rather than nc, so it is not read from
            // LocalNareaColors like most colours here.
            Text(
                stringResource(R.string.main_header_sos_label),
                color = FixedColors.onPinned,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }

    val sosStopLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.main_sos_stop_button),
            color = nc.onFill,
            style = MaterialTheme.typography.headlineSmall
        )
    }

    /**
     * The icon sits in a Box so it stays centred when the slot gives more room than 28.dp.
     */
    val sosCloseIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The icon is the only content, so its contentDescription is what accessibility
            // services announce for this control.
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = stringResource(R.string.main_sos_close_desc),
                modifier = Modifier.size(28.dp),
                tint = nc.onFill
            )
        }
    }

    val shieldDialogCloseLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_shield_dialog_close_button))
    }

    val shieldDialogDismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_shield_dialog_close_button))
    }

    val shieldDialogActivateLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_shield_dialog_activate_button))
    }

    /**
     * Emits nothing. It fills a required composable slot that should show no content, and it is
     * the same instance every time.
     */
    val emptyContent: @Composable () -> Unit = {
    }

    /**
     * The title takes primary from MaterialTheme rather than from nc.
     */
    val groceryTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.grocery_title),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleLarge
        )
    }

    val groceryItemPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.grocery_item_placeholder), style = MaterialTheme.typography.bodyMedium)
    }

    val groceryQuantityPlaceholder: @Composable () -> Unit = {
        Text(
            stringResource(R.string.grocery_quantity_placeholder),
            style = MaterialTheme.typography.bodyMedium
        )
    }

    val groceryAddLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.grocery_add_button),
            color = nc.onFill,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * The icon's contentDescription is null, so accessibility services read only the text. The
     * leading space in the string is the only gap between icon and text, because no Spacer is
     * placed in the RowScope.
     */
    val grocerySendToFamilyLabel: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_send),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(
            " " + stringResource(R.string.grocery_send_to_family),
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * Same labelLarge pairing as the clear-chat dialog buttons. grocery_cancel is also reused by
     * grocerySendCancelLabel with a different size.
     */
    val groceryDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.grocery_yes_delete), style = MaterialTheme.typography.labelLarge)
    }

    val groceryDeleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.grocery_cancel), style = MaterialTheme.typography.labelLarge)
    }

    val groceryDeleteTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.grocery_delete_title), style = MaterialTheme.typography.titleLarge)
    }

    val groceryDeleteBody: @Composable () -> Unit = {
        Text(stringResource(R.string.grocery_delete_confirm), style = MaterialTheme.typography.bodyLarge)
    }

    /**
     * Explicit sizes without a style: 20.sp for OK and retry, 18.sp for cancel. Only the size of
     * the inherited style is replaced.
     */
    val groceryOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.grocery_ok), fontSize = 20.sp)
    }

    val grocerySendRetryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.grocery_send_retry), fontSize = 20.sp)
    }

    val grocerySendCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.grocery_cancel), fontSize = 18.sp)
    }

    /**
     * The 48.dp icon is centred in a Box and tinted onFill. Its contentDescription names the
     * control, because no text accompanies it.
     */
    val micButtonIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                painter = painterResource(R.drawable.ic_mic),
                contentDescription = stringResource(R.string.main_mic_button_desc),
                modifier = Modifier.size(48.dp),
                tint = nc.onFill
            )
        }
    }

    /**
     * Three 10.dp dots spaced 6.dp apart, each fading in and out on its own delay, inside 20.dp
     * horizontal and 16.dp vertical padding.
     */
    val thinkingDots: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A single transition is remembered and shared by all three dot animations. It keeps
            // running for as long as this lambda stays in the composition.
            val transition = rememberInfiniteTransition(label = "thinking")
            // Three dots pulsing with staggered delays.
            for (i in 0 until 3) {
                // Each dot goes from 0.25 to 1.0 alpha in 600 ms and back in another 600 ms. Its
                // start is delayed by i * 150 ms, so the dots begin at 0, 150 and 300 ms. The
                // fixed count of three keeps the order of these animateFloat calls stable between
                // recompositions.
                val alpha by transition.animateFloat(
                    initialValue = 0.25f,
                    targetValue = 1.0f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(600, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse,
                        initialStartOffset = StartOffset(i * 150)
                    ),
                    label = "dot$i"
                )
                // The dot's colour is primary with the animated alpha, so only its opacity
                // changes. Reading alpha here means this part recomposes on every animation frame.
                Box(
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = alpha))
                )
            }
        }
    }
}
