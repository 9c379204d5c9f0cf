/*
 * Draws the full-screen voice conversation from the view model's conversation state and sends taps
 * back into it. Each composition reads vm.conversationState once. From it the screen derives the
 * title and subtitle strings, the title colour, the orb's colours and the label under the orb. A
 * tap on the orb calls a different view model method for each state, and an effect restarts
 * listening once speech has ended. PortalOrb draws the orb on a Canvas, scaling it with a
 * breathing animation and, while listening, with the microphone level.
 */
package com.pritevo.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.ConversationStage

/**
 * The full-screen voice conversation: the orb shows whether Narea listens, thinks or speaks, a
 * tap on it (or on the microphone) takes the turn, and the cross or back closes the screen.
 */
@Composable
internal fun ConversationScreen(vm: CompanionViewModel) {
    // Read once per composition, so the effect key, the tap handler and every label below work
    // from the same state.
    val state = vm.conversationState
    // Back closes the screen the same way as the cross in the top corner.
    BackHandler { vm.closeConversationScreen() }

    // When Narea has finished speaking, the microphone goes back to the host.
    LaunchedEffect(vm.speaking, state) {
        // The effect runs again whenever speaking or the state changes. Listening restarts only
        // when speech has ended while the state still reads SPEAKING, no recordings are pending,
        // and micReturnsToHost returns true for the negated responseAllowed flag and
        // suppressAutoListen.
        if (!vm.speaking && state == ConversationState.SPEAKING && vm.recordingsPending == 0 &&
            micReturnsToHost(!vm.responseAllowed, vm.suppressAutoListen)
        ) {
            vm.startConversationListening()
        }
    }

    // Tapping the orb acts by state: while speaking it interrupts, while listening it stops the
    // microphone, while idle it starts listening, and while thinking it does nothing.
    val takeTurn = {
        when (state) {
            ConversationState.SPEAKING -> vm.bargeIn()
            ConversationState.LISTENING -> vm.forceStopConversationListening()
            ConversationState.IDLE -> vm.startConversationListening()
            ConversationState.THINKING -> Unit
        }
    }
    // Each state picks a title and a subtitle resource as a pair, which is split into two ids
    // here.
    val (title, subtitle) = when (state) {
        ConversationState.IDLE -> R.string.main_conversation_title_idle to R.string.main_conversation_subtitle_idle
        ConversationState.LISTENING -> R.string.main_conversation_title_listening to R.string.main_conversation_subtitle_listening
        ConversationState.THINKING -> R.string.main_conversation_title_thinking to R.string.main_conversation_subtitle_thinking
        ConversationState.SPEAKING -> R.string.main_conversation_title_speaking to R.string.main_conversation_subtitle_speaking
    }
    Box(Modifier.fillMaxSize().background(ConversationStage.background)) {
        // The tap area is the Surface's SeniorTouch.TARGET size, set apart from the icon, which is
        // drawn at SeniorTouch.GLYPH.
        Surface(
            onClick = { vm.closeConversationScreen() },
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).size(SeniorTouch.TARGET),
            shape = CircleShape,
            color = Color.Transparent,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    painterResource(R.drawable.ic_close),
                    contentDescription = stringResource(R.string.main_conversation_close_desc),
                    tint = ConversationStage.close,
                    modifier = Modifier.size(SeniorTouch.GLYPH),
                )
            }
        }
        Column(
            Modifier.align(Alignment.Center).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(title),
                color = titleColor(state),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResource(subtitle),
                color = ConversationStage.subtitle,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // The 240 dp orb is itself the button. It receives the raw mic level but uses it only
            // in LISTENING.
            PortalOrb(
                state = state,
                level = vm.micLevel,
                modifier = Modifier.size(240.dp).clickable(onClick = takeTurn),
            )
            Spacer(Modifier.height(24.dp))
            // SPEAKING falls into the else branch and shows the same label as IDLE.
            Text(
                stringResource(
                    when (state) {
                        ConversationState.LISTENING -> R.string.main_conversation_mic_label_listening
                        ConversationState.THINKING -> R.string.main_conversation_mic_label_thinking
                        else -> R.string.main_conversation_mic_label_idle
                    },
                ),
                color = ConversationStage.text,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * One title colour per state. This when has no else, so a new state needs its own branch here
 * before the code compiles.
 */
private fun titleColor(state: ConversationState): Color = when (state) {
    ConversationState.IDLE -> ConversationStage.idleTitle
    ConversationState.LISTENING -> ConversationStage.listeningTitle
    ConversationState.THINKING -> ConversationStage.thinkingTitle
    ConversationState.SPEAKING -> ConversationStage.speakingTitle
}

/**
 * The conversation orb: a glow, a ring and an inner disc in the colours of [state]. It breathes
 * slowly, and while listening it swells with the microphone [level].
 */
@Composable
fun PortalOrb(state: ConversationState, level: Float, modifier: Modifier = Modifier) {
    // Picks the inner, ring and glow colours for the state.
    val (inner, outer, glow) = when (state) {
        ConversationState.IDLE -> Triple(ConversationStage.idleInner, ConversationStage.idleOuter, ConversationStage.idleGlow)
        ConversationState.LISTENING -> Triple(ConversationStage.listeningInner, ConversationStage.listeningOuter, ConversationStage.listeningGlow)
        ConversationState.THINKING -> Triple(ConversationStage.thinkingInner, ConversationStage.thinkingOuter, ConversationStage.thinkingGlow)
        ConversationState.SPEAKING -> Triple(ConversationStage.speakingInner, ConversationStage.speakingOuter, ConversationStage.speakingGlow)
    }
    // The orb's accessibility label; IDLE and SPEAKING share the default one.
    val label = stringResource(
        when (state) {
            ConversationState.LISTENING -> R.string.main_conversation_orb_label_listening
            ConversationState.THINKING -> R.string.main_conversation_orb_label_thinking
            else -> R.string.main_conversation_orb_label_default
        },
    )
    // Breath moves linearly between 0.94 and 1 over 1400 ms and then back, so one full in-and-out
    // takes 2800 ms.
    val breath by rememberInfiniteTransition(label = "orb").animateFloat(
        initialValue = 0.94f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Reverse),
        label = "breath",
    )
    // Swell adds at most 0.12, and only while listening. The level is clamped first: level 2 gives
    // 0.12, and level -1 gives 0.
    val swell = if (state == ConversationState.LISTENING) level.coerceIn(0f, 1f) * 0.12f else 0f
    Canvas(modifier.semantics { contentDescription = label }) {
        // The scale is capped at 1 so the orb never outgrows the canvas. On a 240 dp canvas,
        // breath 0.94 and level 0.25 give 0.94 + 0.03 = 0.97, so r = 120 × 0.97 = 116.4 dp. Breath
        // 1 with any positive swell is capped to r = 120 dp.
        val r = size.minDimension / 2f * (breath + swell).coerceAtMost(1f)
        // The glow uses the fixed half size, not r, so it stays still while the ring and disc
        // breathe. Its gradient fades from the glow colour at 45% alpha in the centre to
        // transparent at the edge.
        drawCircle(
            Brush.radialGradient(listOf(glow.copy(alpha = 0.45f), Color.Transparent), center, size.minDimension / 2f),
            radius = size.minDimension / 2f,
        )
        // The ring is centred on 0.82 r with a stroke 0.08 r wide, so it spans 0.78 r to 0.86 r.
        // Its gradient runs diagonally across the whole canvas, from the outer colour to the inner
        // colour.
        drawCircle(
            Brush.linearGradient(listOf(outer, inner), Offset(0f, 0f), Offset(size.width, size.height)),
            radius = r * 0.82f,
            style = Stroke(width = r * 0.08f),
        )
        // The disc ends at 0.7 r, inside the ring's inner edge at 0.78 r. It shades from the inner
        // colour at the centre to the outer colour at its rim.
        drawCircle(
            Brush.radialGradient(listOf(inner, outer), center, r * 0.7f),
            radius = r * 0.7f,
        )
    }
}
